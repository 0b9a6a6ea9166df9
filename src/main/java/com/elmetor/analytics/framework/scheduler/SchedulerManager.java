/*
 * Creates schedulers by reflection from configuration sections and stores them by name. Each
 * section needs both a name and a typeFullName. The first invalid entry aborts construction with
 * InitializationException.
 */
package com.elmetor.analytics.framework.scheduler;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.reflection.Instantiator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchedulerManager {

    private final Map<String, Scheduler> schedulers = new HashMap<>();


    public SchedulerManager(Context context, List<Configuration> collectors) throws InitializationException {
        createSchedulers(context, collectors);
    }

    private void createSchedulers(Context context, List<Configuration> collectors) throws InitializationException {
        // Unlike EnricherManager, a null or empty list is an error here rather than an empty
        // manager.
        if (collectors == null) {
            throw new InitializationException("Invalid configuration - <schedulers> key is not found!");
        } else if (collectors.size() == 0) {
            throw new InitializationException("Invalid configuration - <schedulers> list is Empty!");
        }

        for (Configuration config :  collectors) {
            String name = config.getString("name");
            String typeFullName = config.getString("typeFullName");

            if (TextUtils.isEmpty(name)) {
                throw new InitializationException("Invalid configuration - <schedulers> name key is missing or empty!");
            }

            if (TextUtils.isEmpty(typeFullName)) {
                throw new InitializationException("Invalid configuration - <schedulers> typeFullName key is missing or empty!");
            }

            try {
            	Scheduler collector = (Scheduler) Instantiator.createInstance(typeFullName, context, config);

                // A repeated name replaces the earlier scheduler, so only the last section with
                // that name is kept.
                schedulers.put(name, collector);

            } catch (Exception e) {
				// An InitializationException cause keeps its message. Any other failure, including
				// a class that does not implement Scheduler, is reported as an invalid
				// typeFullName.
				if(e.getCause() instanceof InitializationException) {
					throw new InitializationException(e.getCause().getMessage(), e);
				}

            	throw new InitializationException("Invalid configuration - <schedulers> typeFullName <" + typeFullName + "> is invalid!");
            }
        }
    }
}
