// Stand-in for the libbox engine (native, not served): its command server, a plain engine that
// sends no traffic. It reads the config, opens the config's TUN through the platform, watches the
// default network and writes each step to the config's log output.
package io.nekohasekai.libbox;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private String logOutput = "";

    // This stand-in sends the handler no commands.
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /**
     * Empty in this stub; libbox's CommandServer.start begins listening for command clients here.
     */
    public void start() {
    }

    public void startOrReloadService(String config, OverrideOptions override) throws Exception {
        closeService();
        JSONObject root = new JSONObject(config);
        JSONObject log = root.optJSONObject("log");
        logOutput = log == null ? "" : log.optString("output");
        log("start: autoRedirect=" + override.autoRedirect);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) openTun(inbound);
        }
        monitor = (name, index, expensive, constrained) ->
                log("default interface: " + name + " index=" + index + " expensive=" + expensive);
        platform.startDefaultInterfaceMonitor(monitor);
        StringBuilder names = new StringBuilder("interfaces:");
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces.hasNext()) names.append(' ').append(interfaces.next().name);
        log(names.toString());
    }

    private void openTun(JSONObject tun) throws Exception {
        List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
        List<RoutePrefix> route4 = new ArrayList<>(), route6 = new ArrayList<>();
        List<RoutePrefix> exclude4 = new ArrayList<>(), exclude6 = new ArrayList<>();
        split(tun.optJSONArray("address"), inet4, inet6);
        split(tun.optJSONArray("route_address"), route4, route6);
        split(tun.optJSONArray("route_exclude_address"), exclude4, exclude6);
        TunOptions options = new TunOptions();
        options.mtu = tun.optInt("mtu", 9000);
        options.autoRoute = tun.optBoolean("auto_route");
        options.inet4Address = new RoutePrefixIterator(inet4);
        options.inet6Address = new RoutePrefixIterator(inet6);
        options.inet4RouteAddress = new RoutePrefixIterator(route4);
        options.inet6RouteAddress = new RoutePrefixIterator(route6);
        options.inet4RouteExcludeAddress = new RoutePrefixIterator(exclude4);
        options.inet6RouteExcludeAddress = new RoutePrefixIterator(exclude6);
        options.inet4RouteRange = new RoutePrefixIterator(route4);
        options.inet6RouteRange = new RoutePrefixIterator(route6);
        options.dnsServerAddress = new StringBox(inet4.isEmpty() ? "" : inet4.get(0).address());
        log("tun: fd=" + platform.openTun(options) + " mtu=" + options.mtu);
    }

    private static void split(JSONArray prefixes, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
            String[] parts = prefixes.optString(i).split("/");
            RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
            (parts[0].contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    public void closeService() throws Exception {
        if (monitor == null) return;
        platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        log("service closed");
    }

    /**
     * Empty in this stub; libbox's close shuts down the command server that start opened.
     */
    public void close() {
    }

    private void log(String line) {
        if (logOutput.isEmpty()) return;
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            Files.write(Paths.get(logOutput), (time + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (java.io.IOException ignored) {
            // The engine runs on without its log file.
        }
    }
}
