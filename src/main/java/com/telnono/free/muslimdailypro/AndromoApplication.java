package com.telnono.free.muslimdailypro;

import android.app.Application;

/**
 * The application. Code without a Context of its own (content providers, static helpers) reaches
 * the application's resources through getInstance().
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
