package unnamed;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * One row of the Pending table: a request that could not be sent and is replayed by PendingSync.
 * PendingDB maps each member to its column. Two objects are the same request when their ids match.
 */
public class ViewState {
    private int id;
    private String url;
    private String form = "";
    private int method;
    private int objectId;
    private String path;
    private String extrasJson = "";
    private String metadataJson = "";
    private String filePath = "EMPTY";
    private int localUpdateFlag;
    private int objectType;
    private int attempts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The signed request path and query, as built by ApiClient.buildUrl. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** JSON body of the request, "" when there is none. */
    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setFormMap(HashMap<String, Object> form) {
        this.form = new JSONObject(form).toString();
    }

    /** HTTP method code: 0 GET, 1 PUT, 2 POST, 3 DELETE. */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** Id of the object the request is about. */
    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /** API path, e.g. "likes/%d.json" filled in. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtrasJson() {
        return extrasJson;
    }

    public void setExtrasJson(String extrasJson) {
        this.extrasJson = extrasJson;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extrasJson = new JSONObject(extras).toString();
    }

    public String getMetadataJson() {
        return metadataJson;
    }

    public void setMetadataJson(String metadataJson) {
        this.metadataJson = metadataJson;
    }

    public void setMetadata(HashMap<String, String> metadata) {
        this.metadataJson = new JSONObject(metadata).toString();
    }

    /** Path of the file to upload, "EMPTY" when there is none. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** 1 when the local copy must be updated from the response. */
    public int getLocalUpdateFlag() {
        return localUpdateFlag;
    }

    public void setLocalUpdateFlag(int localUpdateFlag) {
        this.localUpdateFlag = localUpdateFlag;
    }

    public void setNeedsLocalUpdate(boolean needsLocalUpdate) {
        this.localUpdateFlag = needsLocalUpdate ? 1 : 0;
    }

    /** Object type: 1 place, 2 rate, 3 tip, 4 like, 5 photo. */
    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    /** Number of failed tries. */
    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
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
