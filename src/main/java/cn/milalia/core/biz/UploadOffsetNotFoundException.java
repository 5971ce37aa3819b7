package cn.milalia.core.biz;

/** The upload address answered no Offset header. */
public class UploadOffsetNotFoundException extends Exception {
}
