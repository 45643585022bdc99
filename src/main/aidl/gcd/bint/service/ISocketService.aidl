package gcd.bint.service;

import gcd.bint.service.ISocketServiceCallback;
import gcd.bint.service.ISocketServiceEmitter;

interface ISocketService {
    boolean isRunning();
    void setCallback(ISocketServiceCallback callback);
    boolean hasListeners(String event);
    boolean isConnected();
    void on(String event, ISocketServiceEmitter listener);
    void once(String event, ISocketServiceEmitter listener);
    void off(String event);
    void offListener(String event, ISocketServiceEmitter emitter);
    int emitEmpty(String event);
    int emitString(String event, String data);
    int emitBytes(String event, in byte[] data);
    void offAll();
}
