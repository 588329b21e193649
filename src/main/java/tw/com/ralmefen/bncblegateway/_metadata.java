/*
 * Metadata part of the payload, holding desired and reported metadata objects that are read
 * through getters.
 */
package tw.com.ralmefen.bncblegateway;

class _metadata {

    private metadata_desired desired;
    private metadata_reported reported;

    public metadata_desired getDesired(){
        return desired;
    }

    public metadata_reported getReported(){
        return reported;
    }

    @Override
    public String toString()
    {
        return "";
    }

}
