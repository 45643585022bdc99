package gcd.bint.service;

import gcd.bint.service.IVideoRecordServiceCallback;

interface IVideoRecordService {
    boolean isRunning();
    void setCallback(IVideoRecordServiceCallback callback);
}
