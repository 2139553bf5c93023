package com.android.emu.coreservice;

import android.os.Handler;
import android.os.Looper;
import android.util.FastPipe;

/**
 * Links the host pipe channel to a Receiver. Incoming data is delivered on the looper of the
 * thread that constructs this object.
 */
public class Connection {
    
    private Handler mHandler = new Handler(Looper.myLooper());
    private Receiver mReceiver = null;
    
    private int PipeTypeId = 101;    
    private boolean mRunning = false;
    
    Connection(Receiver receiver) {
        mReceiver = receiver;
    }
    
    void init() {
        Thread th = new Thread(){
            @Override
            public void run(){
                Logger.LogCat(" Listener running !");
                mRunning = true;
                listen();
            }
        };
        th.start();
    }
    
    void uninit() {
        // The listen loop sees this flag only between Recv calls, so it stops after the current
        // receive returns.
        mRunning = false;
    }
    
    void send(byte[] data){
        try {
            FastPipe.Send(PipeTypeId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void listen() {
        while(mRunning) {
            try {
                // The array is final so the posted Runnable can capture it.
                final byte[] data = FastPipe.Recv(PipeTypeId);
                // Delivery is handed to the handler thread. Exceptions from onReceive are caught
                // there and never reach the looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mReceiver.onReceive(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.LogCat("Unable to handle Data, Exception e = " + e);
                        }
                    }
                });
            } catch (Exception e) {
                // A failed receive is logged, and the loop tries again while mRunning stays true.
                e.printStackTrace();
            }
        }
    }
    
    interface Receiver {
        void onReceive(byte[] data) throws Exception;
    }
}
