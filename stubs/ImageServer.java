// Stand-in for the two image servers that EZDoor fetches from (bkgnd.php lists the backgrounds,
// getimg.php serves their pictures), which this machine can't reach. It draws each picture itself:
// one colour, derived from the background's name and the door state.
// Start: java stubs/ImageServer.java PORT NAME...   then point ezdoor.listhost and ezdoor.imghost at
// http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageServer {
    public static void main(String[] args) throws Exception {
        List<String> names = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/garage/bkgnd.php", ex -> answer(ex, 200, (String.join("\n", names) + "\n").getBytes()));
        server.createContext("/garage/getimg.php", ex -> {
            try {
                Map<String, String> q = new HashMap<>();
                for (String p : ex.getRequestURI().getQuery().split("&")) {
                    q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
                }
                // id is NAME_LONG_SHORT; n 0..2 are closed, open, in between at LONG x SHORT, 3..5 the
                // same at SHORT x LONG
                String id = q.get("id");
                int b = id.lastIndexOf('_'), a = id.lastIndexOf('_', b - 1);
                String name = id.substring(0, a);
                int lng = Integer.parseInt(id.substring(a + 1, b)), shrt = Integer.parseInt(id.substring(b + 1));
                int n = Integer.parseInt(q.get("n"));
                if (!names.contains(name) || n < 0 || n > 5) {
                    answer(ex, 404, "unknown\n".getBytes());
                    return;
                }
                BufferedImage img = n < 3 ? new BufferedImage(lng, shrt, BufferedImage.TYPE_INT_RGB)
                        : new BufferedImage(shrt, lng, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.6f, 0.4f + 0.25f * (n % 3)));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                answer(ex, 200, png.toByteArray());
            } catch (RuntimeException e) {
                answer(ex, 400, "bad request\n".getBytes());
            }
        });
        server.start();
        System.out.println("image server on port " + args[0] + " serving " + names);
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
