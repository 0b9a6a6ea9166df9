/*
 * Builds enrichers by reflection from configuration sections, then runs them in list order over an
 * event. Each section must name a class under typeFullName. The first bad entry aborts
 * construction with InitializationException, so a manager either holds every configured enricher
 * or is never created.
 */
package com.elmetor.analytics.framework.enrichment;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.reflection.Instantiator;

import java.util.ArrayList;
import java.util.List;

public class EnricherManager {

    private final List<Enricher> enrichers = new ArrayList<>();

    /**
     * Constructs the enricher manager and creates all the user
     * specified enrichers from configuration.
     */
    public EnricherManager(Context context, List<Configuration> configurations)
            throws InitializationException {
        // A null or empty list gives a manager with no enrichers; its enrich then does nothing and
        // returns true.
        if (configurations != null && !configurations.isEmpty()) {
            for (Configuration conf : configurations) {
                String typeFullName = conf.getString("typeFullName");

                if (TextUtils.isEmpty(typeFullName)) {
                    throw new InitializationException("Invalid configuration - " +
                         "<Enricher> typeFullName key is missing or empty!");
                }

                try {
                    Enricher enricher = (Enricher) Instantiator.createInstance(typeFullName,
                            context, conf);

                    this.enrichers.add(enricher);
                } catch (Exception e) {
                    // If the wrapped cause is an InitializationException, its message is kept. Any
                    // other failure, including a class that is not an Enricher, becomes a generic
                    // invalid-type error.
                    if (e.getCause() instanceof InitializationException) {
                        throw new InitializationException(e.getCause().getMessage(), e);
                    }

                    throw new InitializationException("Invalid configuration - " +
                        "<Enricher> typeFullName <" + typeFullName + "> is invalid!");
                }
            }
        }
    }

    /**
     * Invoke all enrichers to enrich relevant data of an event
     * @param event An event that requires enrichment data
     */
    public boolean enrich(EnrichableEvent event) {
        // The results of individual enrichers are ignored; this method returns true regardless.
        for (Enricher enricher : this.enrichers) {
            enricher.enrich(event);
        }

        return true;
    }

}
