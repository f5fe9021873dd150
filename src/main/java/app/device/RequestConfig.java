/*
 * Holds one shared set of request and display settings as plain fields, each reached through a
 * getter and a setter. getInstance creates the single object lazily and hands back the same one
 * afterwards, so every caller reads and changes the same values. Setters only assign and, apart
 * from setDebug, return the object so calls can be chained.
 */
package app.device;

public final class RequestConfig{
    /**
     * String fields start empty rather than null, so getters return "" until set; setters store
     * whatever they are given, null included.
     */
    private String url = "", message = "", contentType = "", name = "";
    private String locale = "", region="", host="", version="", sessionId="", title="", key="";
    private String token="",label="";
    /**
     * priority, retryCount and limit start at -1 and level at 0; setters store any int without
     * range checks.
     */
    private int priority = -1, retryCount = -1, level = 0;
    /**
     * Every boolean flag here and on the next line starts false and stays so until its setter
     * runs.
     */
    private boolean enabled = false,ready=false, secure = false, debug = false, visible= false;
    private boolean online = false, cached = false;
    private int limit = -1;
    /**
     * The one shared object, created by the first getInstance call.
     */
    private static RequestConfig instance;

    /**
     * The private constructor keeps other classes from calling new, so getInstance is the way to
     * obtain the object.
     */
    private RequestConfig(){};
    public static final RequestConfig getInstance(){
        if(instance == null){
            instance = new RequestConfig();
        }
        return instance;
    }
    /**
     * Returns this, as the setters below do, so several settings can be set in one expression,
     * e.g. getInstance().setName(n).setLevel(2).
     */
    public final RequestConfig setVisible(boolean visible){
        this.visible = visible; return this;
    }
    /**
     * Unlike the other setters this one returns nothing, so it has to end a chain or stand alone.
     */
    public final void setDebug(boolean debug){
        this.debug = debug;
    }
    public final RequestConfig setCached(boolean cached){
        this.cached = cached;
        return this;
    }
    public final RequestConfig setEnabled(boolean enabled){
        this.enabled = enabled;
        return this;
    }
    public final RequestConfig setName(String name){
        this.name = name;
        return this;
    }
    public final RequestConfig setPriority(int priority){
        this.priority = priority;
        return this;
    }
    public final RequestConfig setRetryCount(int retryCount){
        this.retryCount = retryCount;
        return this;
    }
    /**
     * Stores the string as given; no format or empty check is made.
     */
    public final RequestConfig setUrl(String url){
        this.url = url; return this;
    }
    public final RequestConfig setLocale(String locale){
        this.locale = locale;
        return this;
    }
    public final RequestConfig setSecure(boolean secure){
        this.secure = secure;
        return this;
    }
    public final RequestConfig setHost(String host){
        this.host = host;
        return this;
    }
    public final RequestConfig setVersion(String version){
        this.version = version;
        return this;
    }
    public final RequestConfig setKey(String key){
        this.key = key;
        return this;
    }
    public final RequestConfig setTitle(String title){
        this.title = title;
        return this;
    }
    public final RequestConfig setToken(String token){
        this.token = token;
        return this;
    }
    public final RequestConfig setRegion(String region){
        this.region = region;
        return this;
    }
    public final RequestConfig setOnline(boolean online){
        this.online = online;
        return this;
    }
    public final RequestConfig setLevel(int level){
        this.level = level;
        return this;
    }
    public final RequestConfig setLimit(int limit){
        this.limit = limit; return this;
    }
    public final RequestConfig setLabel(String label){
        this.label = label;
        return this;
    }
    public final RequestConfig setContentType(String contentType){
        this.contentType = contentType;
        return this;
    }
    public final RequestConfig setReady(boolean ready){
        this.ready = ready;
        return this;
    }
    public final RequestConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }
    public final RequestConfig setMessage(String message){
        this.message = message;
        return this;
    }

    /**
     * Getters return the stored value directly; strings are immutable, so callers cannot change
     * the settings through them.
     */
    public final String getMessage(){
        return message;
    }
    public final boolean getCached(){
        return this.cached;
    }
    public final String getName(){
        return this.name;
    }
    /**
     * Returns -1 until setPriority is called, and the same holds for getRetryCount.
     */
    public final int getPriority(){
        return this.priority;
    }
    public final int getRetryCount(){
        return this.retryCount;
    }
    public final String getUrl(){
        return this.url;
    }
    public final String getLocale(){
        return this.locale;
    }
    public final String getHost(){
        return this.host;
    }
    public final String getVersion(){
        return this.version;
    }
    public final String getKey(){
        return this.key;
    }
    public final String getTitle(){
        return this.title;
    }
    public final String getToken(){
        return this.token;
    }
    public final String getRegion(){
        return this.region;
    }
    public final boolean getOnline(){
        return this.online;
    }
    public final int getLevel(){
        return this.level;
    }
    /**
     * Returns -1 until setLimit has been called.
     */
    public final int getLimit(){
        return this.limit;
    }
    public final String getLabel(){
        return this.label;
    }
    public final String getContentType(){
        return this.contentType;
    }
    public final String getSessionId(){
        return this.sessionId;
    }
    public final boolean getVisible(){
        return this.visible;
    }
    public final boolean getDebug(){
        return this.debug;
    }
    public final boolean getEnabled(){
        return enabled;
    }
    public final boolean getSecure() {
        return secure;
    }
    public final boolean getReady(){
        return ready;
    }
}
