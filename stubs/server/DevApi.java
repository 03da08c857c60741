// Part of the backend stand-in: what the developer screens fetch from hosts outside the app's own, which the
// hosts file points here: the sample background music and its icons (VoiceBgmManager), the blur sample's
// pictures (BlurSampleActivity), the admin server's local phonebook (LocationHelper) and the voice chat room's
// list of the voice messages two numbers exchanged (VoiceChatRoomActivity, from the messages VoiceApi keeps).
// The sample files are made here from their names: a short tone for a .wav, a small picture for a .png or .jpg.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static server.BackendServer.obj;
import static server.BackendServer.result;

public class DevApi implements BackendServer.Module {
    /** The folders of the sample hosts the developer screens name, each served with made files. */
    static final String[] SAMPLE_FOLDERS = {"tmt/opetus/uusmedia/esim", "files", "tech", "SVV/Media/HTTP",
            "snds_2015-08-23_2824562050165472/movies/misc", "transportation", "images/sounds", "icons",
            "button-images", "image"};
    /** Rows one page of vm_chat_content holds. */
    static final int CHAT_ROWS = 20;
    private static final int SAMPLE_RATE = 8000;

    /** The places of the admin server's local phonebook; a directory, filled by whoever runs the server. */
    private static final List<Map<String, Object>> phonebook = new CopyOnWriteArrayList<>();

    /** Puts a place into the local phonebook; x is its longitude, y its latitude. */
    public static void addPlace(String name, String tel, String address, String category, double latitude, double longitude) {
        List<String> categories = new ArrayList<>();
        categories.add(category);
        phonebook.add(obj("name", name, "tel", tel, "phone", tel, "address", address, "category", categories,
                "type", category, "x", longitude, "y", latitude));
    }

    @Override
    public void register(BackendServer server) {
        for (String folder : SAMPLE_FOLDERS) {
            server.route(folder + "/*", request -> sample(request.path));
        }
        server.route("phonebook_local", request -> {
            Map<String, Object> answer = result(1000);
            answer.put("rows", phonebook);
            return answer;
        });
        // The voice messages between from and to, newest first, one page from index on.
        server.route("vm_chat_content", request -> {
            String from = request.get("from", "");
            String to = request.get("to", "");
            List<VoiceApi.Message> between = new ArrayList<>();
            for (VoiceApi.Message message : VoiceApi.messages.values()) {
                if (from.equals(message.from.phone) && to.equals(message.to.phone)
                        || to.equals(message.from.phone) && from.equals(message.to.phone)) {
                    between.add(message);
                }
            }
            between.sort(Comparator.comparingInt((VoiceApi.Message message) -> message.id).reversed());
            int index = Math.max(0, request.getInt("index", 0));
            List<Object> rows = new ArrayList<>();
            for (VoiceApi.Message message : between.subList(Math.min(index, between.size()),
                    Math.min(index + CHAT_ROWS, between.size()))) {
                rows.add(obj("from", message.from.phone, "to", message.to.phone,
                        "filepath", "https://voicemail.example/vm_file/" + message.id,
                        "reg_dtm", obj("$date", time(message.time))));
            }
            Map<String, Object> answer = result(1000);
            answer.put("rows", rows);
            return answer;
        });
        server.route("vm_file/*", request -> {
            VoiceApi.Message message;
            try {
                message = VoiceApi.messages.get(Integer.parseInt(request.path.substring(request.path.lastIndexOf('/') + 1)));
            } catch (NumberFormatException e) {
                message = null;
            }
            return message == null ? result(404) : message.file;
        });
    }

    private static long time(String time) throws ParseException {
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime();
    }

    /** A file made for the name: a tone whose pitch, or a picture whose colour, follows from the name. */
    static Object sample(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        int seed = name.hashCode() & 0x7fffffff;
        if (name.endsWith(".wav")) {
            return wav(220 + seed % 660, 500);
        }
        if (name.contains(".png") || name.contains(".jpg")) {
            BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Color colour = new Color(seed & 0xffffff);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    picture.setRGB(x, y, (x + y) % 8 < 4 ? colour.getRGB() : colour.darker().getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, name.contains(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        return result(404);
    }

    /** A mono 16-bit PCM WAV file holding a sine tone. */
    static byte[] wav(int frequency, int millis) {
        int samples = SAMPLE_RATE * millis / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
        }
        return wav.array();
    }
}
