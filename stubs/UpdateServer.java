/*
 * Заглушка (stand-in) сервера обновления клиентских приложений биллинга: настоящий
 * сервер здесь недоступен. Отвечает на запросы AppsUpdate по тому же протоколу,
 * отдавая библиотеки и файлы из каталога на этой машине, и слушает только 127.0.0.1.
 *
 * Запуск: java -cp target/classes stubs/UpdateServer.java <root> <port> [<keystore.p12> <password>]
 *
 * <root>/files.dat                      - текст для conf/files.dat клиента;
 * <root>/<appsType>/lib/<type>/<name>.jar - библиотеки;
 * <root>/<appsType>/files/<name>        - файлы;
 * <root>/<appsType>/todir.properties    - name=toDir для файлов, которые кладутся в другой каталог.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ru.seltevo.bgbilling.utils.apps.update.AppsUpdate;

public class UpdateServer
{
    public static void main(String[] args) throws Exception
    {
        Path root = Paths.get(args[0]);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1]));

        HttpServer server;
        if( args.length > 3 )
        {
            char[] password = args[3].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try( InputStream inputStream = Files.newInputStream(Paths.get(args[2])) )
            {
                keyStore.load(inputStream, password);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        else
            server = HttpServer.create(address, 0);

        server.createContext("/", exchange ->
        {
            try
            {
                handle(root, exchange);
            }
            catch( Exception e )
            {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();

        System.out.println("UpdateServer: " + (args.length > 3 ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Обработка запроса: параметры формы в теле POST.
     */
    private static void handle(Path root, HttpExchange exchange) throws Exception
    {
        if( !"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/clientUpdate") )
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        String appsType = null;
        String action = null;
        boolean updateFilesDat = false;
        List<String> libNames = new ArrayList<>();
        for( String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&") )
        {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            switch( keyValue[0] )
            {
                case "appsType": appsType = value; break;
                case "action": action = value; break;
                case "updateFilesDat": updateFilesDat = "true".equals(value); break;
                case "libName": libNames.add(value); break;
            }
        }

        if( updateFilesDat )
        {
            sendText(exchange, Files.readString(root.resolve("files.dat")));
            return;
        }

        Path appsDir = root.resolve(appsType);
        Path libDir = appsDir.resolve("lib");
        Path filesDir = appsDir.resolve("files");
        if( !Files.isDirectory(appsDir) )
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        Properties toDirs = new Properties();
        if( Files.isRegularFile(appsDir.resolve("todir.properties")) )
            try( Reader reader = Files.newBufferedReader(appsDir.resolve("todir.properties")) )
            {
                toDirs.load(reader);
            }

        StringBuilder text = new StringBuilder();
        List<String[]> parts = new ArrayList<>();	// тип, имя у клиента, файл
        switch( String.valueOf(action) )
        {
            case "getAppsLibInfos":
                for( Path path : list(libDir, 2) )
                    if( libDir.relativize(path).getNameCount() == 2 && path.getFileName().toString().endsWith(".jar") )
                    {
                        String name = path.getFileName().toString();
                        text.append(path.getParent().getFileName()).append('\t').append(name, 0, name.length() - 4)
                            .append('\t').append(AppsUpdate.sha256Hex(path.toFile())).append('\n');
                    }
                sendText(exchange, text.toString());
                return;

            case "getAppsFilesInfos":
                for( Path path : list(filesDir, Integer.MAX_VALUE) )
                {
                    String name = filesDir.relativize(path).toString().replace(File.separatorChar, '/');
                    text.append("file\t").append(name).append('\t').append(AppsUpdate.sha256Hex(path.toFile()));
                    if( toDirs.containsKey(name) )
                        text.append('\t').append(toDirs.getProperty(name));
                    text.append('\n');
                }
                sendText(exchange, text.toString());
                return;

            case "getAppsLibs":
                for( String libName : libNames )
                {
                    String[] typeName = libName.split("\\*", 2);
                    parts.add(new String[]{typeName[0], typeName[1], libDir.resolve(typeName[0]).resolve(typeName[1] + ".jar").toString()});
                }
                break;

            case "getAppsFiles":
                for( String libName : libNames )
                {
                    String name = libName.split("\\*", 2)[1];
                    String toDir = toDirs.getProperty(name);
                    String clientName = toDir == null ? name : toDir + "/" + name.substring(name.lastIndexOf('/') + 1);
                    parts.add(new String[]{"file", clientName, filesDir.resolve(name).toString()});
                }
                break;

            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }

        for( String[] part : parts )
            if( !Files.isRegularFile(Paths.get(part[2])) )
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

        // для каждого: длина и тип, длина и имя, 8 байт длины, содержимое
        exchange.sendResponseHeaders(200, 0);
        DataOutputStream outputStream = new DataOutputStream(exchange.getResponseBody());
        for( String[] part : parts )
        {
            for( int i = 0; i < 2; i++ )
            {
                byte[] bytes = part[i].getBytes(StandardCharsets.UTF_8);
                outputStream.writeByte(bytes.length);
                outputStream.write(bytes);
            }
            outputStream.writeLong(Files.size(Paths.get(part[2])));
            Files.copy(Paths.get(part[2]), outputStream);
        }
        outputStream.flush();
    }

    /**
     * Обычные файлы каталога и его подкаталогов до глубины depth, по имени.
     */
    private static List<Path> list(Path dir, int depth) throws Exception
    {
        if( !Files.isDirectory(dir) )
            return new ArrayList<>();
        try( Stream<Path> stream = Files.walk(dir, depth) )
        {
            return stream.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws Exception
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
