/*
 * Holds the page a presenter fills, given through setPage, and the presenter's init step.
 */
package cn.milalia.core.gui;

/** Puts a screen on its page, P, and runs it. */
public abstract class BasePresenter<P> {

    protected P page;

    public void setPage(P page) {
        this.page = page;
    }

    public abstract void init();
}
