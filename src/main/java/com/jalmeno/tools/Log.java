/*
 * Wraps android.util.Log with one fixed tag and a compile-time minimum level; each method logs
 * only when LEVEL is at or below its own level.
 */
package com.jalmeno.tools;

public class Log {
    private static final String UniqueTAG = "UniqueTAG";
    private static final int VERBOSE = 1;//冗长，啰嗦，太多废话
    private static final int DEBUG = 2;//调试
    private static final int INFO = 3;//参考
    private static final int WARN = 4;//警告
    private static final int ERROR = 5;//错误
    private static final int NOTHING = 6;
    /**
     * VERBOSE lets every level through. Setting NOTHING silences all five methods.
     */
    private static final int LEVEL = VERBOSE;//设置这个值，会控制最低的查看
    public static void v(String msg) {
        if(LEVEL<= VERBOSE)android.util.Log.v(UniqueTAG,msg);// 冗长，啰嗦
    }
    public static void d(String msg) {
        if(LEVEL<= DEBUG)android.util.Log.d(UniqueTAG,msg);// 用于调试的
    }
    public static void i(String msg) {
        if(LEVEL<= INFO)android.util.Log.i(UniqueTAG,msg);// 信息
    }
    public static void w(String msg) {
        if(LEVEL<= WARN)android.util.Log.w(UniqueTAG,msg);// 警告
    }
    public static void e(String msg) {
        if(LEVEL<= ERROR)android.util.Log.e(UniqueTAG,msg);//错误
    }
}
