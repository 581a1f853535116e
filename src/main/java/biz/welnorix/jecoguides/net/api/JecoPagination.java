/*
 * Holds the query string for the next page of a paged call, and a next page exists whenever that
 * string is non-null.
 */
package biz.welnorix.jecoguides.net.api;

/**
 * classe rappresentativa della paginazione della chiamata
 */
public class JecoPagination {
    protected String mPaginationQueryString;

    public String getPaginationQueryString() {
        return mPaginationQueryString;
    }

    public void setPaginationQueryString(String mPaginationQueryString) {
        this.mPaginationQueryString = mPaginationQueryString;
    }

    /**
     * An empty string still counts as a next page, and only null means there is none.
     */
    public boolean hasPagination() {
        return mPaginationQueryString!= null;
    }
}
