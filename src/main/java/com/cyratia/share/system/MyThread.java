package com.cyratia.share.system;

//------------------------------------------------------------------------------------------------
public class MyThread extends Thread {

    // Called inside run() of subclasses; an interruption just ends the pause early.
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
