package unnamed;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * One row of the Pending table: a request that could not be sent and is replayed by PendingSync.
 * PendingDB maps each member to its column. Two objects are the same request when their ids match.
 */
public class ViewState {
    private int id;
    private String name;
    private String params = "";
    private int order;
    private int limit;
    private String tag;
    private String extras = "";
    private String meta = "";
    private String status = "EMPTY";
    private int selectedFlag;
    private int count;
    private int index;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The signed request path and query, as built by ApiClient.buildUrl. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** JSON body of the request, "" when there is none. */
    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setParamsMap(HashMap<String, Object> params) {
        this.params = new JSONObject(params).toString();
    }

    /** HTTP method code: 0 GET, 1 PUT, 2 POST, 3 DELETE. */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** Id of the object the request is about. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** API path, e.g. "likes/%d.json" filled in. */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setExtrasMap(HashMap<String, String> extras) {
        this.extras = new JSONObject(extras).toString();
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void setMetaMap(HashMap<String, String> meta) {
        this.meta = new JSONObject(meta).toString();
    }

    /** Path of the file to upload, "EMPTY" when there is none. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** 1 when the local copy must be updated from the response. */
    public int getSelectedFlag() {
        return selectedFlag;
    }

    public void setSelectedFlag(int selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    public void setSelected(boolean selected) {
        this.selectedFlag = selected ? 1 : 0;
    }

    /** Object type: 1 place, 2 rate, 3 tip, 4 like, 5 photo. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Number of failed tries. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewState && ((ViewState) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
