/*
 * Holds a payload split into a state part and a metadata part, each exposing desired and reported
 * sections through getters.
 */
package tw.com.ralmefen.bncblegateway;

public class ShadowPayload {

    public _state state;
    public _metadata metadata;

    public _state getState()
    {
        return state;
    }

    public _metadata getMetadata()
    {
        return metadata;
    }

    @Override
    public String toString()
    {
        return "";
    }
}
