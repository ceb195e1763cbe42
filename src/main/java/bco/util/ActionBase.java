package bco.util;

/**
 *
 * Has to be implemented by all visitors.<br>
 *
 **/
public abstract class ActionBase {

    /**
     * Has to be implemented by all visitors.<br>
     **/
    public abstract void perform(Object object);
}
