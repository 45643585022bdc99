package gcd.bint.service;

import gcd.bint.service.IBINTServiceCallback;

interface IBINTService {
    boolean isRunning();
    void demoPlayerList(int visibility);
    void resizePlayerList(int value);
    void setCallback(IBINTServiceCallback callback);
    void visibility(int visibility, int type);
}
