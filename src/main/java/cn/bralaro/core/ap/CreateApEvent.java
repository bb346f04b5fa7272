/*
 * An immutable pair of a state code and a URL, created only inside this package. Each is-method
 * tests for one of the six codes.
 */
package cn.bralaro.core.ap;

/**
 * Outcome of creating the access point; only OK carries the URL the files are served at.
 */
public class CreateApEvent {
    /**
     * The codes are distinct, so exactly one is-method is true for any event.
     */
    static final int OK = 0, NEED_USER_MANUAL_OPEN = 1, MANUAL_OPEN_SUCCESS = 2, NEED_RETRY = 3, ERROR = 4, OFF = 5;
    private final int state;
    private final String url;

    CreateApEvent(int state, String url) {
        this.state = state;
        this.url = url;
    }

    public boolean isOk() { return state == OK; }
    public String getUrl() { return url; }
    public boolean isNeedUserManualOpen() { return state == NEED_USER_MANUAL_OPEN; }
    public boolean isManualOpenSuccess() { return state == MANUAL_OPEN_SUCCESS; }
    public boolean isOpendButWeCannotUseAndNeedRetry() { return state == NEED_RETRY; }
    public boolean isError() { return state == ERROR; }
    public boolean isOff() { return state == OFF; }
}
