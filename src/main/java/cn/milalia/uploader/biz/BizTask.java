/*
 * Runs work on a named thread and sends every failure, errors as well as exceptions, to the
 * subclass's handler instead of ending the thread with an uncaught throwable.
 */
package cn.milalia.uploader.biz;

/** Runs execute() on a thread of its own; what it throws goes to onError(). */
public abstract class BizTask extends Thread {

    public BizTask(String name) {
        super(name);
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable t) {
            onError(t);
        }
    }

    protected abstract void execute() throws Throwable;

    protected abstract void onError(Throwable t);
}
