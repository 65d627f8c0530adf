// Stand-in for the app's backend, which can't be had here: an HTTP server on the JDK alone.
// From the project folder: java -Dfile.encoding=UTF-8 stubs/server/BackendServer.java [port]
// (default 18080, as in the app's api_base_url). Accounts: accounts.txt beside this file. Codes and
// captcha texts are printed where the phone or the image would show them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

public class BackendServer {
    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** phone/type -> the code last sent for it; verified: the one that passed the pay flow's check */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> verified = new ConcurrentHashMap<>();
    /** captcha cookie -> text; "login:" or "pay:" + phone -> password */
    private static final Map<String, String> captchas = new ConcurrentHashMap<>();
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        for (String line : Files.readAllLines(Path.of("stubs/server/accounts.txt"), StandardCharsets.UTF_8)) {
            String[] account = line.split(",");
            if (account.length == 3) {
                accounts.put(account[0], new String[] {account[1], account[2]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route(server, "/user/send-code", BackendServer::sendCode);
        route(server, "/user/refresh-captcha", (form, exchange) -> "{\"link\":\"" + captchaLink(exchange, phone(form)) + "\"}");
        route(server, "/user/verify-find-pwd", (form, exchange) -> verify(form));
        route(server, "/user/set-pay-password", (form, exchange) -> setPassword(form, "pay", verified, "/find_pay_pwd", "\\d{6}", "交易密码需为6位数字"));
        route(server, "/user/reset-password", (form, exchange) -> setPassword(form, "login", codes, "/find_pwd", ".{6,16}", "登录密码需由6~16字符组成"));
        server.createContext("/captcha/image", BackendServer::captchaImage);
        server.start();
        System.out.println("listening on port " + port);
    }

    private static void route(HttpServer server, String path, BiFunction<Map<String, String>, HttpExchange, String> handler) {
        server.createContext(path, exchange -> {
            String reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> form = parse(exchange.getRequestURI().getRawQuery() + "&" + body, "&");
                reply = "{\"code\":0,\"message\":\"ok\",\"data\":" + handler.apply(form, exchange) + "}";
            } catch (IllegalArgumentException e) {
                reply = "{\"code\":1,\"message\":\"" + e.getMessage() + "\"}";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, reply.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws java.io.IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (String pair : text.split(separator)) {
            String[] keyValue = pair.trim().split("=", 2);
            if (keyValue.length == 2) {
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String phone(Map<String, String> form) {
        String phone = form.getOrDefault("phone", "").trim();
        if (phone.isEmpty()) {
            throw new IllegalArgumentException("请输入手机号");
        }
        if (!accounts.containsKey(phone)) {
            throw new IllegalArgumentException("该手机号未注册");
        }
        return phone;
    }

    /** For find_pwd by SMS, a phone that got a code already must pass a captcha (used up) first. */
    private static String sendCode(Map<String, String> form, HttpExchange exchange) {
        String phone = phone(form);
        boolean voice = "1".equals(form.get("sms_type"));
        String key = phone + "/" + form.get("type");
        if ("find_pwd".equals(form.get("type")) && !voice) {
            if (form.containsKey("captcha_code")) {
                String cookie = parse(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")), ";").getOrDefault("captcha", "");
                String text = captchas.remove(cookie);
                if (text == null || !text.equalsIgnoreCase(form.get("captcha_code"))) {
                    throw new IllegalArgumentException("图形验证码错误");
                }
            } else if (codes.containsKey(key)) {
                return "{\"link\":\"" + captchaLink(exchange, phone) + "\"}";
            }
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, code);
        System.out.println((voice ? "VOICE" : "SMS") + " to " + phone + ": code " + code);
        return "{}";
    }

    private static String captchaLink(HttpExchange exchange, String phone) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/captcha/image?phone=" + phone + "&t=" + random.nextInt(1000000);
    }

    /** A plain image stands in for the captcha renderer. */
    private static void captchaImage(HttpExchange exchange) throws java.io.IOException {
        String id = Long.toHexString(random.nextLong());
        String text = Integer.toString(1000 + random.nextInt(9000));
        captchas.put(id, text);
        System.out.println("CAPTCHA " + id + ": " + text);
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.getResponseHeaders().add("Set-Cookie", "captcha=" + id + "; Path=/");
        send(exchange, png.toByteArray());
    }

    private static String verify(Map<String, String> form) {
        String phone = phone(form);
        String[] account = accounts.get(phone);
        if (!account[0].equals(form.get("realname"))) {
            throw new IllegalArgumentException("真实姓名不正确");
        }
        if (!account[1].equalsIgnoreCase(form.get("id_card"))) {
            throw new IllegalArgumentException("身份证号不正确");
        }
        String key = phone + "/" + form.get("type");
        if (!form.getOrDefault("code", "").equals(codes.get(key))) {
            throw new IllegalArgumentException("验证码不正确");
        }
        verified.put(key, codes.get(key));
        return "{}";
    }

    /** Needs the code that provenCodes holds for the phone and type, and uses it up. */
    private static String setPassword(Map<String, String> form, String kind, Map<String, String> provenCodes, String type, String rule, String ruleMessage) {
        String phone = phone(form);
        String code = provenCodes.get(phone + type);
        if (code == null || !code.equals(form.get("code"))) {
            throw new IllegalArgumentException("验证码不正确或已失效");
        }
        String password = form.getOrDefault("password", "");
        if (!password.matches(rule)) {
            throw new IllegalArgumentException(ruleMessage);
        }
        codes.remove(phone + type);
        verified.remove(phone + type);
        passwords.put(kind + ":" + phone, password);
        System.out.println(kind + " password set for " + phone);
        return "{}";
    }
}
