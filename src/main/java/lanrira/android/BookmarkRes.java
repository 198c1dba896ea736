/*
 * Extends WebResource with an integer rid field and its getter and setter.
 */
package lanrira.android;

public class BookmarkRes extends WebResource{
    private int rid;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }
}
