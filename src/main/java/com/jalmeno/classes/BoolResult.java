/*
 * Pairs a success flag with a message about an outcome.
 */
package com.jalmeno.classes;

public class BoolResult
{
    public boolean success;
    public String msg;

    public BoolResult(boolean _success, String _msg){
        success = _success;
        msg = _msg;
    }
}
