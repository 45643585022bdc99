package gcd.bint.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import gcd.bint.App;
import gcd.bint.service.BINTService;
import gcd.bint.service.VideoRecordService;

import timber.log.Timber;

@SuppressWarnings("unused")
public class ServiceConnector {

    public interface Listener {
        void connected(IBinder service, Object... args);

        void disconnected();
    }

    private final Class<? extends Service> serviceClass;
    private final Listener listener;
    private ServiceConnection conn;
    private boolean isBound;

    public ServiceConnector(Class<? extends Service> serviceClass, Listener listener) {
        this.serviceClass = serviceClass;
        this.listener = listener;
    }

    /**
     * Copies args into the intent as extras and passes args2 to the listener on connect. isBound
     * becomes true only when onServiceConnected arrives, not when bindService returns; conn is
     * kept from bindService until unbind, so a second bind before the connection arrives or after
     * the service died adds no binding.
     */
    public void bind(Bundle args, final Object... args2) {
        final Intent i = new Intent(App.getInstance(), serviceClass);
        if (args != null) {
            i.putExtras(args);
        }
        if (conn == null) {
            // The connection is kept in conn so unbind can pass the same instance.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            App.getInstance().bindService(i, conn = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    isBound = true;
                    Timber.i("%s connected", serviceClass.getName());
                    listener.connected(service, args2);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The binding stays, and the service connects again when it is restarted.
                    isBound = false;
                    Timber.i("%s disconnected", serviceClass.getName());
                    listener.disconnected();
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    Timber.w("%s binding died", serviceClass.getName());
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    Timber.w("%s null binding", serviceClass.getName());
                }

            }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    public void unbind(boolean stop) {
        if (conn != null) {
            isBound = false;
            // The stop flag is recorded before unbinding, and is written even if unbindService
            // then throws.
            DB.main().encode(serviceClass == BINTService.class ? DB.BINT_SERVICE_STOP_SELF
                    : serviceClass == VideoRecordService.class ? DB.VIDEO_RECORD_SERVICE_STOP_SELF : DB.SOCKET_SERVICE_STOP_SELF, stop);
            try {
                App.getInstance().unbindService(conn);
            } catch (IllegalArgumentException e) {
                Timber.i("Skip unbind %s", serviceClass.getName());
            }
            conn = null;
        }
    }

    public boolean isBound() {
        return isBound;
    }
}
