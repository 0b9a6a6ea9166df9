/*
 * Gathers the risks found for one set of credentials. It drops any risk equal to one already held
 * and moves a risk to the front when it is at least as severe as the current first entry. All
 * access to the list is serialized on lock.
 */
package com.zenrivio.android.wifi.impl.result;

import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiResult;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RiskCollector implements WifiResult
{
    private List<WifiRisk> risks = new LinkedList<>();
    private Object lock = new Object();
    private Credentials source = null;

    public RiskCollector(final Credentials access)
    {
        source = access;
    }

    @Override
    public Credentials getScanResult()
    {
        return source;
    }

    /**
     * A null risk is silently ignored.
     */
    public void addRisk(WifiRisk risk)
    {
        if (risk != null)
        {
            synchronized (lock)
            {
                // contains relies on each risk's equals, so, for example, a second ArpSpoofingRisk
                // on the same SSID and BSSID is not added.
                if (!risks.contains(risk))
                {
                    // Only the head is compared. With the head at value 2, a risk of value 2 or
                    // more goes first and a risk of value 1 is appended, so entries behind the
                    // head keep their arrival order. On an empty list the new risk simply becomes
                    // the only entry.
                    int max = WifiRisk.RiskLevel.Low.getValue();
                    if (risks.size() > 0)
                    {
                        max = risks.get(0).getRiskLevel().getValue();
                    }

                    if (risk.getRiskLevel().getValue() >= max)
                    {
                        risks.add(0, risk);
                    }
                    else
                    {
                        risks.add(risk);
                    }
                }
            }
        }
    }

    @Override
    public List<WifiRisk> getRisks()
    {
        // Returns a copy, so callers can iterate without holding lock while addRisk continues; an
        // empty list yields a fresh ArrayList with capacity 0.
        synchronized (lock)
        {
            List<WifiRisk> list;
            if (risks.size() == 0)
            {
                list = new ArrayList<>(0);
            }
            else
            {
                list = new LinkedList<WifiRisk>(risks);
            }
            return list;
        }
    }
}
