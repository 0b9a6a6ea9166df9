package com.zenrivio.app;

import android.app.Service;

/** The app's started services: Android's Service (onStartCommand hands each start to onStart). */
public abstract class BaseService extends Service {
}
