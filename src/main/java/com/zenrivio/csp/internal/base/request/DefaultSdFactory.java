/*
 * Builds a fixed service discovery result that the client uses when the server cannot be reached
 * for the core app id. buildDefaultResponse drives it: buildDefaultServers creates one ServiceInfo
 * per known server name through buildServerInfo, and each entry gets a RetryConfig from
 * buildServerParams. Every URL template is expanded by UrlUtils.buildUrl with the stored Context.
 * The create methods are the only places instances are made, so a subclass can override them to
 * supply other objects.
 */
package com.zenrivio.csp.internal.base.request;

import android.content.Context;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;

public class DefaultSdFactory {
    /**
     * Used only by UrlUtils.buildUrl when the default URL templates are expanded.
     */
    private Context context;
    private final static String TAG = DefaultSdFactory.class.getSimpleName();

    public DefaultSdFactory(Context context) {
        this.context = context;
    }

    /**
     * Fills a new RetryConfig from the three strings in order: the first goes to setRetryType, the
     * second to setHttpMethod and the third to setRandomize. Every caller in this class passes "",
     * "" and "false".
     */
    private RetryConfig buildServerParams(String serverName,
                                          String urlFormat, String randomize) {
        RetryConfig serverParams = createServerParams();
        serverParams.setRetryType(serverName);
        serverParams.setHttpMethod(urlFormat);
        serverParams.setRandomize(randomize);
        return serverParams;
    }

    /**
     * Assembles one ServiceInfo entry. ServiceDiscoveryClient.getServerUrl later finds an entry by
     * exact match on this service name, so it must be the ServerNames string for that server.
     */
    private ServiceInfo buildServerInfo(String serviceName,
                                        String primaryUrl, String secondaryUrl, RetryConfig retryConfig) {
        ServiceInfo serverInfo = createServerInfo();
        serverInfo.setServiceName(serviceName);
        serverInfo.setPrimaryUrl(primaryUrl);
        serverInfo.setSecondaryUrl(secondaryUrl);
        serverInfo.setAdditionalParams(retryConfig);
        return serverInfo;
    }

    /**
     * Returns twelve entries in a fixed order, each with an empty secondary URL and its own
     * RetryConfig instance, so changing one entry's config does not affect the others.
     */
    private ArrayList<ServiceInfo> buildDefaultServers() {
        ArrayList<ServiceInfo> serversList = new ArrayList<ServiceInfo>();
        RetryConfig retryConfigBasicEnroll = buildServerParams("", "",
                "false");
        // The template is expanded by UrlUtils.buildUrl before it is stored, so the primary URL
        // holds the expanded form rather than the template.
        ServiceInfo basicEnrollbaseinfo = buildServerInfo(ServerNames.SERVER_BASIC_ENROLLMENT.toString(),
                UrlUtils.buildUrl(context, "https://basic-enroll%sccs.vendor-%s.example/api/"), "",
                retryConfigBasicEnroll);
        serversList.add(basicEnrollbaseinfo);

        RetryConfig retryConfigContextEnroll = buildServerParams("", "",
                "false");
        ServiceInfo contextEnrollbaseinfo = buildServerInfo(ServerNames.SERVER_CONTEXT_ENROLLMENT.toString(),
                UrlUtils.buildUrl(context, "https://context-enroll%sccs.vendor-%s.example/api/"), "",
                retryConfigContextEnroll);
        serversList.add(contextEnrollbaseinfo);

        RetryConfig retryConfignotify = buildServerParams("", "",
                "false");
        ServiceInfo notifyBaseInfo = buildServerInfo(ServerNames.SERVER_COMMAND_TRACKER.toString(),
                UrlUtils.buildUrl(context, "https://gns%sccs.vendor-%s.example/commandtrackerwebapi"), "", retryConfignotify);
        serversList.add(notifyBaseInfo);

        RetryConfig retryConfignetRequest = buildServerParams("", "",
                "false");
        // The policy and policy orchestration entries use the same template and differ only in
        // service name.
        ServiceInfo netRequest = buildServerInfo(ServerNames.SERVER_POLICY.toString(),
                UrlUtils.buildUrl(context, "https://policy%sccs.vendor-%s.example/"), "", retryConfignetRequest);
        serversList.add(netRequest);

        RetryConfig retryOrchestration = buildServerParams("", "",
                "false");
        ServiceInfo orchestration = buildServerInfo(ServerNames.SERVER_POLICY_ORCHESTRATION.toString(),
                UrlUtils.buildUrl(context, "https://policy%sccs.vendor-%s.example/"), "", retryOrchestration);
        serversList.add(orchestration);

        RetryConfig retryConfigStreamer= buildServerParams("", "",
                "false");
        ServiceInfo lightStreamer = buildServerInfo(ServerNames.SERVER_LIGHT_STREAMER_LOCATOR.toString(),
                UrlUtils.buildUrl(context, "https://lns%sccs.vendor-%s.example"), "", retryConfigStreamer);
        serversList.add(lightStreamer);

        RetryConfig retryConfigvrs= buildServerParams("", "",
                "false");
        ServiceInfo vrs = buildServerInfo(ServerNames.SERVER_MSG.toString(),
                UrlUtils.buildUrl(context, "https://gns%sccs.vendor-%s.example/messaging"), "", retryConfigvrs);
        serversList.add(vrs);

        RetryConfig retryConfigGNS= buildServerParams("", "",
                "false");
        ServiceInfo gns = buildServerInfo(ServerNames.SERVER_GLOBAL_SERVICE.toString(),
                UrlUtils.buildUrl(context, "https://gns%sccs.vendor-%s.example/gnm"), "", retryConfigGNS);
        serversList.add(gns);

        RetryConfig retryConfigEnroll= buildServerParams("", "",
                "false");
        ServiceInfo enroll = buildServerInfo(ServerNames.SERVER_ENROLLMENT.toString(),
                UrlUtils.buildUrl(context, "https://enrollment%sccs.vendor-%s.example/"), "", retryConfigEnroll);
        serversList.add(enroll);


        // The two analytics entries also share a template, and lookups tell them apart by service
        // name alone.
        RetryConfig retryConfigTelemetry = buildServerParams("", "", "false");
        ServiceInfo telemetry = buildServerInfo(ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString(),
                UrlUtils.buildUrl(context, "https://analytics%sccs.vendor-%s.example/"), "", retryConfigTelemetry);
        serversList.add(telemetry);

        RetryConfig retryConfigTresure = buildServerParams("", "", "false");
        ServiceInfo bStreamerInfo = buildServerInfo(ServerNames.SERVER_DATA_ANALYTICS.toString(),
                UrlUtils.buildUrl(context, "https://analytics%sccs.vendor-%s.example/"), "", retryConfigTresure);
        serversList.add(bStreamerInfo);

        RetryConfig retryConfigSHPRouter= buildServerParams("", "",
                "false");
        // Unlike the other entries, this template has no format specifiers, but it still passes
        // through buildUrl.
        ServiceInfo shpRouter = buildServerInfo(ServerNames.SERVER_SHP_ROUTER.toString(),
                UrlUtils.buildUrl(context, "http://shgw.router:8080/"), "", retryConfigSHPRouter);

        serversList.add(shpRouter);

        return serversList;

    }

    /**
     * Produces the fallback response. The URL list is built fresh on each call, so a caller may
     * modify it without affecting later calls.
     */
    public SdResponse buildDefaultResponse() {
        SdResponse defaultresponse = createResponse();
        defaultresponse.setApplicationId("YOUR_CSP_CORE_APP_ID");
        defaultresponse.setUrls(buildDefaultServers());
        defaultresponse.setProfileStatus("notexists");
        // A ttl of "0" is earlier than any current Unix time, so loadFromCache would mark this
        // response stale at once if it were ever stored.
        defaultresponse.setTtl("0");
        return defaultresponse;
    }

    /**
     * Overridable creation points for the response, entry and config objects built above.
     */
    public SdResponse createResponse() {
        return new SdResponse();
    }

    public ServiceInfo createServerInfo() {
        return new ServiceInfo();
    }

    public RetryConfig createServerParams() {
        return new RetryConfig();
    }
}
