/*
 * State part of the payload, holding desired and reported state objects that are read through
 * getters.
 */
package tw.com.ralmefen.bncblegateway;

class _state {

    private state_desired desired;
    private state_reported reported;

    public state_desired getDesired(){
        return desired;
    }

    public state_reported getReported(){
        return reported;
    }

    @Override
    public String toString()
    {
        return "";
    }

}
