package ch.nth.networking.hauler;

public abstract class Request {

    private int mMarker;

    /**
     * Optional marker used for logging purposes, can be used to specify a particular request.
     * It's purpose and meaning is up to the client.
     *
     * @return marker or 0 if none set
     */
    public int getMarker() {
        return mMarker;
    }

    /**
     * 0 means "no marker" and is printed as "-", so a marker value of 0 cannot be told apart from
     * an unset one.
     */
    String getPrintableMarker() {
        if(mMarker == 0) {
            return "-";
        } else {
            return String.valueOf(mMarker);
        }
    }

    void setMarker(int marker) {
        this.mMarker = marker;
    }

    public abstract <T> Result<T> execute(Parser<T> parser);
}
