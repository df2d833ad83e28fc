// Stand-in for Google Play services' GoogleApiClient (not served here): never connects and reports SERVICE_MISSING to its failure listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnConnectionFailedListener> failureListeners;
    private final Runnable reportFailure = new Runnable() {
        @Override
        public void run() {
            ConnectionResult result = new ConnectionResult();
            for (OnConnectionFailedListener listener : failureListeners) {
                listener.onConnectionFailed(result);
            }
        }
    };

    private GoogleApiClient(List<OnConnectionFailedListener> failureListeners) {
        this.failureListeners = failureListeners;
        // Play services reports a connection failure only after connect() or enableAutoManage
        // starts a connection; this stub posts one to every listener when built, posts another on
        // clearDefaultAccountAndReconnect, and never connects.
        handler.post(reportFailure);
    }

    public boolean isConnected() {
        return false;
    }

    public void clearDefaultAccountAndReconnect() {
        handler.post(reportFailure);
    }

    public void disconnect() {
        handler.removeCallbacks(reportFailure);
    }

    public void stopAutoManage(FragmentActivity activity) {
        handler.removeCallbacks(reportFailure);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static class Builder {

        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener unresolvedListener) {
            if (unresolvedListener != null && !failureListeners.contains(unresolvedListener))
                failureListeners.add(unresolvedListener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(failureListeners));
        }
    }
}
