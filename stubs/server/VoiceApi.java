// Part of the backend stand-in: the voice message host (voice.voiceservice.example/message): keeps the uploaded
// voice files, pushes each to its receiver (voice) and lists them, hands them out and records delivery and read
// states; the sender is told (voice_read) when the receiver played one.
package server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static server.BackendServer.code;
import static server.BackendServer.obj;

public class VoiceApi implements BackendServer.Module {
    /** Answer codes the app reads: success, unknown account, unknown receiver, no such message. */
    static final int SUCCESS = 20000;
    static final int NO_ACCOUNT = 40100;
    static final int NO_RECEIVER = 40420;
    static final int NO_MESSAGE = 40400;

    /** One uploaded voice message and what became of it. */
    public static class Message {
        public int id;
        public Store.User from;
        public Store.User to;
        public String refId;
        public String fileName;
        public String fileHash;
        public byte[] file;
        public float duration;
        public String time;
        /** The receiver downloaded the file. */
        public boolean received;
        /** The receiver confirmed the delivery (blocked: the receiver refused it). */
        public boolean sendConfirmed;
        public boolean blocked;
        /** The receiver played it, and the last message id it named then. */
        public boolean read;
        public String lastReadMessageId;
        /** The sender saw that it was read. */
        public boolean readConfirmed;
    }

    public static final Map<Integer, Message> messages = new ConcurrentHashMap<>();
    /** The service's own inbox: the app sends tutor voice samples "to" admin. */
    public static final Store.User ADMIN = new Store.User();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        ADMIN.phone = "admin";
        server.route("message/send", request -> {
            Store.User from = request.user();
            if (from == null) {
                return code(NO_ACCOUNT);
            }
            Store.User to = "admin".equals(request.get("to")) ? ADMIN : store.byPhone(request.get("to"));
            byte[] file = request.files.get("file");
            if (to == null || file == null) {
                return code(NO_RECEIVER);
            }
            Message message = new Message();
            message.id = nextId.getAndIncrement();
            message.from = from;
            message.to = to;
            message.refId = request.get("ref_id");
            message.fileName = request.get("file.filename");
            message.fileHash = md5(file);
            message.file = file;
            message.duration = Float.parseFloat(request.get("duration", "0"));
            message.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            messages.put(message.id, message);
            if (to != ADMIN) {
                PushApi.send(to, "type", "voice", "from", from.phone, "message_id", String.valueOf(message.id),
                        "filehash", message.fileHash, "filename", message.fileName, "time", message.time,
                        "duration", String.valueOf(message.duration), "from_name", from.name,
                        "from_image", from.images.isEmpty() ? "" : from.images.get(0),
                        "from_image_icon", from.imagesIcon.isEmpty() ? "" : from.imagesIcon.get(0));
            }
            Map<String, Object> answer = code(SUCCESS);
            List<Object> rows = new ArrayList<>();
            rows.add(obj("message_id", String.valueOf(message.id), "ref_id", message.refId));
            answer.put("rows", rows);
            return answer;
        });
        // The messages waiting for this user: not yet downloaded nor refused.
        server.route("message/list", request -> {
            Store.User user = request.user();
            if (user == null) {
                return code(NO_ACCOUNT);
            }
            List<Object> rows = new ArrayList<>();
            for (Message message : messages.values()) {
                if (message.to == user && !message.received && !message.blocked) {
                    Store.User from = message.from;
                    rows.add(obj("time", message.time, "message_id", String.valueOf(message.id),
                            "from_name", from.name, "from", from.phone,
                            "from_image", from.images.isEmpty() ? "" : from.images.get(0),
                            "from_image_icon", from.imagesIcon.isEmpty() ? "" : from.imagesIcon.get(0),
                            "filehash", message.fileHash, "filename", message.fileName, "duration", message.duration));
                }
            }
            Map<String, Object> answer = code(SUCCESS);
            answer.put("rows", rows);
            return answer;
        });
        server.route("message/recv/*", request -> {
            Message message = addressed(request, false);
            if (message == null) {
                return code(NO_MESSAGE);
            }
            message.received = true;
            return message.file;
        });
        server.route("message/send_confirm/*", request -> {
            Message message = addressed(request, false);
            if (message == null) {
                return code(NO_MESSAGE);
            }
            message.sendConfirmed = true;
            message.blocked = "true".equals(request.get("blocked"));
            return code(SUCCESS);
        });
        server.route("message/read/*", request -> {
            Message message = addressed(request, false);
            if (message == null) {
                return code(NO_MESSAGE);
            }
            message.read = true;
            message.lastReadMessageId = request.get("last_message_id");
            PushApi.send(message.from, "type", "voice_read", "message_id", String.valueOf(message.id));
            return code(SUCCESS);
        });
        server.route("message/read_confirm/*", request -> {
            Message message = addressed(request, true);
            if (message == null || !message.read) {
                return code(NO_MESSAGE);
            }
            message.readConfirmed = true;
            return code(SUCCESS);
        });
        // DELETE message?phone=: the user's messages with that number are dropped.
        server.route("message", request -> {
            Store.User user = request.user();
            Store.User other = store.byPhone(request.get("phone"));
            if (user == null || !"DELETE".equals(request.method)) {
                return code(NO_ACCOUNT);
            }
            messages.values().removeIf(message -> other != null
                    && (message.from == user && message.to == other || message.from == other && message.to == user));
            return code(SUCCESS);
        });
    }

    /** The message the path's last part names, if the requesting user is its receiver (or its sender). */
    private static Message addressed(BackendServer.Request request, boolean bySender) {
        Store.User user = request.user();
        Message message;
        try {
            message = messages.get(Integer.parseInt(request.path.substring(request.path.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
        if (message == null || user == null || (bySender ? message.from : message.to) != user) {
            return null;
        }
        return message;
    }

    static String md5(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, digest));
    }
}
