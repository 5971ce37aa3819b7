/*
 * Gives API classes one shared, changeable platform value, starting as android.
 */
package cn.milalia.core.biz;

public class BaseApi {

    /** The recorder's platform, sent as the recplat header. */
    protected static String recPlat = "android";
}
