/*
 * Runs one loopback HttpServer on a port the system picks, and sets the system properties named by
 * NeptuneClient and CommonHttpClient to its base URL. Title Service requests are queued in
 * titleNotifications as the path after the context, a space and the request body. CM adaptor
 * requests are form-decoded, and only messageUid 01CM25 is answered, with the titleData value
 * keyed "titleId.propertyName", or an empty body when there is none.
 */
package com.sysavio.workflow.standin;

import com.ericsson.neptune.configuration.settings.client.NeptuneClient;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in server on loopback for the services the handlers notify, which can't be had here:
 * the Title Service records each notification ("path reason") and answers OK; the CM adaptor
 * service answers message 01CM25 (title property) with the propertyValue found in the title data
 * ("titleId.propertyName" to value) it was given.
 */
public final class StandInServices {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandInServices.class);

    private static final String TITLE_SERVICE_PATH = "/titleservice";
    private static final String CM_ADAPTOR_SERVICE_PATH = "/cms/resource/services/CMAdaptorService";
    private static final String MESSAGE_GET_TITLE_PROPERTY_UID = "01CM25";

    public final BlockingQueue<String> titleNotifications = new LinkedBlockingQueue<>();

    private final Map<String, String> titleData;

    private StandInServices(Map<String, String> titleData) {
        this.titleData = titleData;
    }

    /**
     * Starts on a free loopback port and points the client settings at it.
     */
    public static StandInServices start(Map<String, String> titleData) throws IOException {
        StandInServices services = new StandInServices(titleData);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(TITLE_SERVICE_PATH, services::notifyTitle);
        server.createContext(CM_ADAPTOR_SERVICE_PATH, services::answerCMAdaptorMessage);
        server.start();
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(NeptuneClient.Route.TITLE_SERVICE.urlProperty, baseUrl + TITLE_SERVICE_PATH);
        System.setProperty(CommonHttpClient.BASE_URL_PROPERTY, baseUrl);
        LOGGER.info("Title Service and CM adaptor service stand-ins listen at {}", baseUrl);
        return services;
    }

    private void notifyTitle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(TITLE_SERVICE_PATH.length() + 1);
        String reason = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        LOGGER.info("Title Service received {} {}: {}", exchange.getRequestMethod(), path, reason);
        titleNotifications.add(path + " " + reason);
        answer(exchange, 200, "OK");
    }

    private void answerCMAdaptorMessage(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            request.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (!MESSAGE_GET_TITLE_PROPERTY_UID.equals(request.get("messageUid"))) {
            answer(exchange, 400, "Unknown message " + request.get("messageUid"));
            return;
        }
        String value = titleData.get(request.get("titleId") + "." + request.get("propertyName"));
        LOGGER.info("CM adaptor service: title {} property {} = {}", request.get("titleId"), request.get("propertyName"), value);
        answer(exchange, 200, value == null ? "" : "propertyValue=" + value + "\n");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
