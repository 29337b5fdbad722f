/*
 * Stand-in for the train server, which can't be had: a JDK HttpServer that answers the keys the
 * module posts to (POST /<key>, a JSON param; answer {"bstatus":{"code","des"},"data":...}).
 * Orders live in memory; trains come from trains.json beside this file. Runnable alone:
 *   java -cp <classes>:<fastjson.jar> trainserver.TrainServer <port>
 *
 * Rules, one per key:
 * - TIEIN_ABTEST: each expId gets the slot "A" or "B": the parity of the sum of its characters
 *   (even: A, odd: B). An empty expIds list answers code 1, "expIds为空".
 * Order-fill keys (OrderFillKeys.java). A place (dep/arr) matches a station by its name or its
 * city; trains run every day. A date that is not yyyy-MM-dd answers code 1.
 * - SEARCH_STATION_TO_STATION: the trains from dep to arr, with aCity, time ("H时M分" from the
 *   times and dayAfter) and their seats (type, ticketId, price, count) in the file's order.
 * - ORDER_BOOKING_FROM_SEARCH: the train trainNumber between dep and arr (else code 1 "车次不存在");
 *   a ticketId that is not one of its seats answers code 1 "该车次无此坐席". Data: its seats as
 *   tickets, the insurances (packageShowName = the selected one), products, tied sales, preVerify
 *   and the child tip from the file; studentSeatLimit = its seats' ticketIds that the file's
 *   studentSeats list; seatTips names its seats with count 0; train date/depDataValue from date.
 * - TRAIN_ORDER_SAVE, checked in this order:
 *   1  orderInfo without trainInfo.no or trainInfo.departureTime (yyyyMMddHHmm), without
 *      passengers, or a contact phone that is not 11 digits starting with 1: "订单信息不完整".
 *   461 robPay "daikou" (credit rob) with probableTrainDate not empty or a probableTrain whose
 *      robJourneyType is not 0.
 *   115 robEndDate (yyyy-MM-dd HH:mm) given and not after now().
 *   116 scheduleConflict false and a passenger (same name, certType, certNo) is on a stored order
 *      of the same date (the date of trainInfo.departureTime).
 *   180 the contact phone has 3 or more stored orders still "待支付": data toPage 2 and jumpSchema
 *      the host's orderList page (WebViewUtil.RAILWAY_SCHEME + orderList, a constant).
 *   182 hiTicketPrice above ticketPrice and reqThrough has no priceSpreadConfirmed "1": data
 *      alertWindow with buttons "确认下单" (type 2, throughOgnl priceSpreadConfirmed=1) and
 *      "修改坐席" (type 0).
 *   0  stores the order (orderNo "R" + yyyyMMdd + its 4-digit sequence; also passengers,
 *      payAmount, robEndDate). Pay amount = hiTicketPrice x passengers + insurancePrice x each
 *      passenger's insuranceCount when withInsurance + tied sales (unitPrice x num) - red packets
 *      in couponList not used before (now used). When it is above 0 and robPay is not "daikou":
 *      status "待支付", toPage 0 and payInfo.payTypeList from the file; else "抢票中", toPage 1.
 *      Outside 06:00-23:00 of now() the answer also has notWorkingHoursTips. payFinishSwitch
 *      (after pay, show the pay-result page) is the field payFinishSwitch.
 * - REDPACKAGE_LIST: the user's red packets (one user here) not used by an order, with endDate not
 *   before today, limitPrice <= orderPrice and price below orderPrice.
 * - BIND_ORDERNO_WITH_THIRDPARTY: a missing orderNo, thirdParty or thirdPartyId answers code 1; an
 *   orderNo that is not among the orders answers code 2; else the order keeps thirdParty and
 *   thirdPartyId (code 0, data {orderNo}).
 * - ROB_ORDER_LIST: the rob orders (bizMode 4), newest first (createTime), only user12306Name's
 *   when it is given; page pageIndex (from 0) of pageSize; tcount counts all matching orders;
 *   robSwitch is the field robSwitch.
 * Rules that need the time read now(), the real time unless a test fixed it. Every answer sets
 * the cookie "session" for a client that sends none.
 */
package trainserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class TrainServer {

    /** One key of the server. */
    public interface Handler {
        /** The answer's data for param; throw ServerError for a non-zero code. */
        Object handle(JSONObject param, TrainServer server) throws ServerError;
    }

    public static class ServerError extends Exception {
        final int code;
        final Object data;

        public ServerError(int code, String des) {
            this(code, des, null);
        }

        public ServerError(int code, String des, Object data) {
            super(des);
            this.code = code;
            this.data = data;
        }
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    /**
     * Orders kept in memory, oldest first. One JSONObject an order: orderNo, bizMode (4 = rob
     * order), user12306Name, contactPhone, dep, arr, date (yyyy-MM-dd), trainNos and seats (arrays
     * of strings), status (text), createTime (millis) and whatever else the save key keeps.
     */
    public final List<JSONObject> orders = new ArrayList<>();
    /** Every request received, in order: {"key", "param", "cookie"}. */
    public final List<JSONObject> requests = new ArrayList<>();
    /** The server's setting whether new rob tasks may be created (tests may turn it off). */
    public volatile boolean robSwitch = true;
    /** The server's setting whether a paid order shows the pay-result page (tests may turn it on). */
    public volatile boolean payFinishSwitch;
    private HttpServer http;
    private Long fixedNow;

    public TrainServer() {
        handlers.put("BIND_ORDERNO_WITH_THIRDPARTY", new ThirdPartyBinding());
        handlers.put("TIEIN_ABTEST", (param, server) -> {
            JSONArray expIds = param.getJSONArray("expIds");
            if (expIds == null || expIds.isEmpty()) {
                throw new ServerError(1, "expIds为空");
            }
            JSONArray results = new JSONArray();
            for (Object expId : expIds) {
                int sum = 0;
                for (char c : String.valueOf(expId).toCharArray()) {
                    sum += c;
                }
                JSONObject content = new JSONObject();
                content.put("expId", expId);
                content.put("slot", sum % 2 == 0 ? "A" : "B");
                results.add(content);
            }
            JSONObject data = new JSONObject();
            data.put("results", results);
            return data;
        });
        new OrderFillKeys().registerAll(this);
        handlers.put("ROB_ORDER_LIST", new RobOrderList());
    }

    /** Starts on the loopback address; port 0 picks a free port. */
    public static TrainServer start(int port) throws IOException {
        TrainServer server = new TrainServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newSingleThreadExecutor());
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void register(String key, Handler handler) {
        handlers.put(key, handler);
    }

    /** The server's clock: the real time unless a test fixed it. */
    public synchronized long now() {
        return fixedNow != null ? fixedNow : System.currentTimeMillis();
    }

    public synchronized void setNow(Long millis) {
        fixedNow = millis;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JSONObject answer = new JSONObject();
        JSONObject bstatus = new JSONObject();
        answer.put("bstatus", bstatus);
        int status = 200;
        try {
            JSONObject param = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (param == null) {
                param = new JSONObject();
            }
            JSONObject record = new JSONObject();
            record.put("key", key);
            record.put("param", param);
            record.put("cookie", cookie);
            Handler handler;
            synchronized (this) {
                requests.add(record);
                handler = handlers.get(key);
            }
            if (handler == null) {
                status = 404;
                bstatus.put("code", 404);
                bstatus.put("des", "no such key: " + key);
            } else {
                try {
                    Object data;
                    synchronized (this) {
                        data = handler.handle(param, this);
                    }
                    bstatus.put("code", 0);
                    bstatus.put("des", "");
                    answer.put("data", data);
                } catch (ServerError e) {
                    bstatus.put("code", e.code);
                    bstatus.put("des", e.getMessage());
                    if (e.data != null) {
                        answer.put("data", e.data);
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            bstatus.put("code", 400);
            bstatus.put("des", String.valueOf(e));
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cookie == null) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        TrainServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("train server stand-in on " + server.url());
    }
}
