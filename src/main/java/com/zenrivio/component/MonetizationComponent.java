/*
 * Monetization component started by the framework. It registers for license changes and starts
 * data reporting. On start and on every license change, it fetches the monetization config again
 * and reports eligibility. Fetching runs on TaskExecutor only once the EULA is accepted, and it
 * ends by broadcasting MONETIZATION_INITIALIZE, which MonetizationReceiver turns into a
 * MonetizationInitTask run. A persisted flag guards the eligibility event so it is attempted only
 * while that flag is unset.
 */
package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.component.Component;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.datareport.DataReportLauncher;
import com.zenrivio.datareport.reporter.DataReportManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationComponent implements Component, LicenseObserver
{
    private Context context;
    private DataReportManager reporter;
    
    public MonetizationComponent(Context context, AttributeSet attrs)
    {
        // Keeps the application context so the component does not hold on to a short-lived
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void initialize()
    {
        new ComponentRegistrar(context).register(this);
        reporter = new DataReportManager(context);
        reporter.initialize();
        DataReportLauncher.start(context);
        // Runs the license handler once at start, so config fetching and the eligibility check
        // happen without waiting for a license change.
        onLicenseChanged();
    }
    
    @Override
    public void onLicenseChanged()
    {
        fetchConfigIfAccepted();
        reportEligibilityOnce();
    }
    
    private void fetchConfigIfAccepted()
    {
        if (AppConfigStore.getInstance(context).isEulaAccepted())
        {
            // The fetch does network I/O, so it runs off the caller's thread. The broadcast is
            // sent after fetchConfig returns, including when fetchConfig only waited for the
            // network or failed.
            TaskExecutor.execute(new Runnable() {
                
                @Override
                public void run()
                {
                    new MonetizationConfigFetcher(context).fetchConfig();
                    Intent broadcast = QuaveVexIntents.MONETIZATION_INITIALIZE.createIntent(context);
                    context.sendBroadcast(broadcast);
                }
            });
            
        }
    }
    
    private void reportEligibilityOnce()
    {
        boolean reported = DataMonetizationSettings.getBoolean(context,
                "key_data_monetizaton_eligible_reported",
                DataMonetizationSettings.defaultEligibleReported.booleanValue());
        // Reports only if the event was not reported yet, data reporting is not disabled and the
        // device is eligible.
        if (!reported
                && !DataReportChecker.isDisabled(context)
                && DataReportChecker.isEligible(context))
        {
            sendEligibleReport();
            // Set after the send attempt even when no report manager was available, so the event
            // is attempted at most once.
            DataMonetizationSettings.setBoolean(context,
                    "key_data_monetizaton_eligible_reported", true);
        }
    }
    
    private void sendEligibleReport()
    {
        ReportManager2 reportMan = new ReportManagerDelegate(context);
        // Without an available report manager, nothing is sent.
        if(reportMan.isAvailable2())
        {
            Report report = ReportBuilder.create("event");
            report.put("event", "data_monetization_eligible"); 
            report.put("feature", "General");
            report.put("category", "Data Monetization");
            report.put("action", "Data Monetization - Eligible");
            report.put("interactive", String.valueOf(false));
            report.put("userInitiated", String.valueOf(false));
            reportMan.report2(report);
        }
    }

    @Override
    public void reset()
    {
        
    }

    @Override
    public String getName()
    {
        return MonetizationComponent.class.getSimpleName();
    }

    @Override
    public void onLowMemory()
    {

    }

}
