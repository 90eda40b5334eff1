/*
 * Updates an application's jar libraries and auxiliary files from an update server over HTTP or
 * HTTPS. main first reads the server URL, the SSL flag and the apps type from the first config XML
 * it finds. It then hashes the local jars under lib/<type>/ with SHA-256 and asks the server for
 * its library list. Jars the server has but the client lacks are downloaded, and local jars the
 * server lacks are deleted; files relative to the working directory are then checked against a
 * second server list the same way. Each download reply is a stream of records: a length-prefixed
 * type, a length-prefixed name, an 8-byte size and then the content, which is written to a
 * temporary file and moved into place. The deleteLibs list is shared: main fills it, loadLib
 * removes jars it has just replaced, and only then does deletion run, so this call order matters.
 */
package ru.seltevo.bgbilling.utils.apps.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Программа обновления библиотек фронтальных приложений.
 *
 */
public class AppsUpdate
{
    /**
     * Default library root, used when the lib.dir system property is not set; each subdirectory
     * under it is one library type.
     */
    private static final String LIB_DIR = "lib";	// имя каталога с библиотеками в каталоге приложения.

    /**
     * Hex digits indexed by a 4-bit value, used by bytesToHex to produce uppercase hex.
     */
    private static final char HEX[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Created lazily by the first getHttpClient call; the anySSL flag of that first call fixes the
     * SSL setup for every later request.
     */
    private static HttpClient httpClient = null;

    /**
     * Url сервера для обновления.
     */
    private String serverUrl = null;

    /**
     * Файл с конфигурацией, в котором задан url сервера обновления.
     */
    private String serverConfigFileName = null;

    /**
     * Тип сервера (biller <-> voice).
     */
    private String serverAppsType = System.getProperty("apps.type");

    /**
     * не проверять SSL.
     */
    private boolean serverNoCheckSSL = false;

    /**
     * Библиотеки для удаления.
     */
    private List<LibInfo> deleteLibs = null;

    /**
     * Обновление файлов и библиотек с сервера.
     * @param args
     */
    public static void main(String[] args)
    {
        // Must run first: it sets serverUrl, serverNoCheckSSL and serverAppsType, and it exits the
        // process with status 1 if no config file is found or the file cannot be read.
        AppsUpdate appsUpdate = new AppsUpdate();
        appsUpdate.getUpdateServerInfo();

        // A config without the server.update.url param leaves serverUrl null, so the run stops
        // here before any network call.
        if( appsUpdate.serverUrl == null )
        {
            System.err.println("В файле " +appsUpdate.serverConfigFileName+ " не установлен параметр <param name=\"server.update.url\" value=\"http[s]://host[:port]/bgbilling\"/>");
            System.exit(1);
        }

        // The library root is resolved against the working directory unless lib.dir gives an
        // absolute path.
        File libDir = new File(System.getProperty("lib.dir", LIB_DIR));

        try
        {
            // получение локальной и серверной библиотек и определение какие нужно удалить и добавить

            List<LibInfo> localLibInfos = appsUpdate.getLocalLibInfos(libDir);		// локальные
            // Each server entry is one tab-separated line: type, name, SHA-256 hex, and optionally
            // a target directory.
            List<LibInfo> serverLibInfos = appsUpdate.getServerLibInfos();			// серверные

            // Created before any download because loadLib reads this list and removes entries from
            // it while jars are replaced.
            appsUpdate.deleteLibs = new ArrayList<>();

            // An empty server reply deletes nothing. Matching uses LibInfo.equals, so type, name
            // and hash must all be equal; a jar whose hash changed therefore lands in both the
            // delete list and the download list.
            if( !serverLibInfos.isEmpty() )
            {
                // поиск библиотек местных которых нет на сервере и помечаем к удалению
                for( LibInfo libInfo : localLibInfos )
                    if( ! serverLibInfos.stream().anyMatch( e -> e.equals(libInfo)) )
                        appsUpdate.deleteLibs.add(libInfo);
            }

            // For example, a local lib/x/a.jar with hash H1 and a server entry "x a H2" puts that
            // jar into both lists; loadLib later replaces the file and drops it from deleteLibs.
            List<LibInfo> downloadLibs = new ArrayList<>();

            // поиск библиотек которых нет в списке локально
            for( LibInfo libInfo : serverLibInfos )
                if( ! localLibInfos.stream().anyMatch( e -> e.equals(libInfo)) )
                    downloadLibs.add(libInfo);

            // библиотеки которые нужно загрузить
            System.out.println("\nБИБЛИОТЕКИ ДЛЯ ЗАГРУЗКИ:");
            if( downloadLibs.isEmpty() )
                System.out.println("\tне найдены");
            else
            {
                downloadLibs.forEach(e -> System.out.println("\t" +e));
                // Downloads run before deletions so that loadLib can drop replaced jars from
                // deleteLibs before doDeleteLibs runs.
                appsUpdate.doDownloadLibs(downloadLibs, libDir);
            }

            // библиотеки которые нужно удалить
            System.out.println("\nБИБЛИОТЕКИ ДЛЯ УДАЛЕНИЯ:");
            // deleteLibs may have shrunk during the downloads above, so this check can differ from
            // the one made when the list was built.
            if( appsUpdate.deleteLibs.isEmpty() )
                System.out.println("\tне найдены");
            else
                appsUpdate.doDeleteLibs(appsUpdate.deleteLibs, libDir);

            // проверка файлов

            File filesRootDir = new File(".");
            // Files are resolved against the working directory, not against libDir.
            List<LibInfo> serverFileInfos = appsUpdate.getServerFilesInfos();
            // Unlike libraries, files are checked by looking up each server entry on disk; a local
            // file absent from the server list is never deleted.
            List<LibInfo> downloadFiles = appsUpdate.checkLocalFilesInfos(filesRootDir, serverFileInfos);

            // файлы для загрузки
            System.out.println("\nФАЙЛЫ ДЛЯ ЗАГРУЗКИ:");
            if( downloadFiles.isEmpty() )
                System.out.println("\tне найдены");
            else
            {
                downloadFiles.forEach(e -> System.out.println("\t" +e));
                appsUpdate.doDownloadFiles(filesRootDir, downloadFiles);
            }
        }
        catch (Exception e)
        {
            // Any exception from the steps above ends the run with status 1. Jars already moved or
            // deleted and files already replaced stay as they are.
            System.err.println("Ошибка обновления:");
            e.printStackTrace();
            System.exit(1);
        }

        // Explicit exit with status 0 once every step has finished.
        System.exit(0);
    }

    /**
     * Получение списка локальных библиотек.
     * @param libDir
     * @return
     * @throws Exception
     */
    private List<LibInfo> getLocalLibInfos(File libDir) throws Exception
    {
        // Treats each subdirectory of libDir as a library type and hashes each .jar placed
        // directly inside it; deeper directories and non-jar files are not listed.
        List<LibInfo> result = new ArrayList<>();

        // получение списка локальных файлов
        for(File subDir : libDir.listFiles())
        {
            if( subDir.isDirectory() )
            {
                String type = subDir.getName();
                // Jars under custom are never listed, so they never enter deleteLibs and are never
                // removed by an update.
                if( "custom".equals(type) )
                    continue;	// игнорируем каталог custom
                // The name is the file name minus the 4 characters of ".jar", so "foo.jar" gives
                // "foo".
                for( File file : subDir.listFiles() )
                    if( file.getName().endsWith(".jar") )
                        result.add(new LibInfo(type, file.getName().substring(0, file.getName().length()-4), sha256Hex(file)));
            }
        }

        return result;
    }

    /**
     * получение информации о серверных библиотеках
     * @return
     * @throws Exception
     */
    private List<LibInfo> getServerLibInfos() throws Exception
    {
        // Shares its request and parsing with getServerFilesInfos; only the action parameter
        // differs.
        return _getServerComponentInfos(false);
    }

    /**
     * получение информации о серверных файлах или библиотеках
     * @param isFiles
     * @return
     * @throws Exception
     */
    private List<LibInfo> _getServerComponentInfos(boolean isFiles) throws Exception
    {
        // The action selects which list the server returns; componentName is used only in console
        // output.
        String action = isFiles ? "getAppsFilesInfos" : "getAppsLibInfos";
        String componentName = isFiles ? "ФАЙЛОВ" : "БИБЛИОТЕК";

        List<LibInfo> result = new ArrayList<>();

        // Sent as the POST body; if neither the apps.type property nor the config set
        // serverAppsType, string concatenation sends the text "null".
        String outputText = "appsType=" + serverAppsType + "&action=" +action;
        // serverNoCheckSSL only takes effect if this is the first request, because the HTTP client
        // is cached.
        try( InputStream inputStream = getHttpResponseStream(serverUrl, outputText, serverNoCheckSSL) )
        {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = null;
            // Every line, including an empty one, goes to LibInfo(String), which throws if the
            // line has fewer than three tab-separated fields.
            while( (line = bufferedReader.readLine()) != null )
                result.add(new LibInfo(line));
        }

        // Logged only after the whole reply is read, so a failed request prints nothing here.
        System.out.println("\nЗАПРОС СПИСКА " + componentName + ":\n\t" + serverUrl + "?" + outputText);
        System.out.println("ОТВЕТ:");
        if( !result.isEmpty() )
            result.forEach(e -> System.out.println("\t" + e));
        else
            System.out.println("\t(пусто)");

        return result;
    }

    /**
     * Загрузка библиотек с сервера.
     * @param downloadLibs
     * @param libDir
     * @throws Exception
     */
    private void doDownloadLibs(List<LibInfo> downloadLibs, File libDir) throws Exception
    {
        // With nothing to download, not even files.dat is requested.
        if( downloadLibs == null || downloadLibs.isEmpty() )
            return;

        // обновление файла files.dat

        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ ФАЙЛА files.dat:\n\t" + serverUrl + "?updateFilesDat=true");
        System.out.println("ОТВЕТ:");
        // files.dat is fetched and saved before the jars, replacing any earlier content.
        try( InputStream inputStream = getHttpResponseStream(serverUrl, "updateFilesDat=true", serverNoCheckSSL) )
        {
            String filesDat = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(filesDat);

            // The target is libDir/../conf/files.dat, so a conf directory must already exist
            // beside the library directory; it is not created here.
            Files.writeString(Paths.get(libDir.toPath().toString(), "..", "conf", "files.dat"), filesDat, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        // One request asks for every needed jar; each jar is sent as a libName parameter in the
        // form type*name.
        StringBuilder outputText = new StringBuilder("appsType=" + serverAppsType + "&action=getAppsLibs");
        downloadLibs.forEach(e -> outputText.append("&libName=").append(e.type).append("*").append(e.name));

        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ БИБЛИОТЕК:\n\t" + serverUrl + "?" + outputText.toString());
        System.out.println("ОТВЕТ:");
        try( InputStream inputStream = getHttpResponseStream(serverUrl, outputText.toString(), serverNoCheckSSL) )
        {
            // Reads records until the stream ends at a record boundary: one length byte and the
            // type, one length byte and the name, then loadLib consumes the size and the content.
            while( true )
            {
                // read() gives the length as a single unsigned byte (0 to 255), so a type or name
                // is at most 255 bytes of UTF-8; -1 means end of stream.
                int len = inputStream.read();
                if( len == -1 )
                    break;

                String libType = new String(getBytes(inputStream, len), "UTF-8");

                len = inputStream.read();
                // If the stream ends after a type but before a name, the loop stops without an
                // error.
                if( len == -1 )
                    break;

                String libName = new String(getBytes(inputStream, len), "UTF-8");

                // loadLib must consume exactly the content bytes so that the next read() lands on
                // the next record's type length.
                loadLib(inputStream, libDir, libType, libName);
            }
        }
    }

    /**
     * удаление библиотек
     * @param deleteLibs
     * @param libDir
     */
    private void doDeleteLibs(List<LibInfo> deleteLibs, File libDir)
    {
        // Targets lib/<type>/<name>.jar for each entry; a file that is missing, is not a regular
        // file or is not writable is reported and skipped.
        for( LibInfo libInfo : deleteLibs )
        {
            File libNameFile = new File(libDir, libInfo.type + File.separator + libInfo.name + ".jar");
            if( libNameFile.exists() && libNameFile.isFile() && libNameFile.canWrite() )
            {
                libNameFile.delete();
                System.out.println("\t" +libNameFile.getPath()+ " -> удалена");
            }
            else
                System.out.println("\t" +libNameFile.getPath()+ " -> не удалена");
        }
    }

    /**
     * Проверка и получение имени конфм файла.
     * @param configFile
     * @param fileName
     * @return
     */
    private File getConfigFile(File configFile, String fileName)
    {
        // Calls are chained: once an earlier call has found a file, later calls return it
        // unchanged, so the first existing name wins and is the one stored in
        // serverConfigFileName.
        if( configFile == null )
        {
            configFile = new File(fileName);
            // Relative names resolve against the working directory.
            if( configFile.exists() )
                serverConfigFileName = fileName;
            else
                configFile = null;
        }

        return configFile;
    }

    /**
     * Получение информации о сервере обновления из конфигурационного файла.
     */
    private void getUpdateServerInfo()
    {
        // проверяем последовательно файлы

        File configFile = getConfigFile(null, System.getProperty("setup.name", "application") + ".xml");	// реально рабочий файл
        // Fallback order after <setup.name>.xml: conf/application.xml, then the voice, inet and tv
        // configs in the order listed.
        configFile = getConfigFile(configFile, "conf/application.xml");
        configFile = getConfigFile(configFile, "voice-application.xml");
        configFile = getConfigFile(configFile, "inet-access.xml");
        configFile = getConfigFile(configFile, "inet-accounting.xml");
        configFile = getConfigFile(configFile, "tv-access.xml");
        configFile = getConfigFile(configFile, "tv-accounting.xml");

        if( configFile != null )
        {
            try( BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(configFile)) )
            {
                // The whole file is read as UTF-8 text and searched with regular expressions
                // rather than parsed as XML.
                String configData = new String(readInputStream(bufferedInputStream), "UTF-8");

                // Matches only the form <param name="server.update.url" value="..."/>, with the
                // attributes in that order and no space before "/>"; the first match wins.
                Pattern pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.update\\.url\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(configData);
                if( matcher.find() )
                    serverUrl = matcher.group(1);

                if( serverUrl != null )
                    if( !serverUrl.endsWith("/clientUpdate") )
                        serverUrl = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "clientUpdate";

                pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.update\\.check\\.ssl\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                matcher = pattern.matcher(configData);
                // Only the exact value "no" switches to the trust-all client; any other value, or
                // a missing param, keeps certificate and host-name checks.
                if( matcher.find() )
                    serverNoCheckSSL = "no".equals(matcher.group(1));

                pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.apps\\.type\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                matcher = pattern.matcher(configData);
                // A value from the config overrides the apps.type system property.
                if( matcher.find() )
                    serverAppsType = matcher.group(1);
            }
            catch(Exception e)
            {
                System.err.print("Ошибка разбора файла конфигурации " +configFile);
                e.printStackTrace();
                // Any read or parse error ends the process with status 1.
                System.exit(1);
            }
        }
        else
        {
            // Reached only when none of the seven candidate files exists.
            System.err.print("Не найден конфигурационный файл - application.xml");
            System.exit(1);
        }
    }

    /**
     * Загрузка библиотеки с сервера.
     * @param inputStream
     * @param dir
     * @param libType
     * @param libName
     * @throws Exception
     */
    private void loadLib(InputStream inputStream, File dir, String libType, String libName) throws Exception
    {
        // The fixed name temp.jar is reused for each download of the same type; the content is
        // written there first and moved over the target only once it is complete.
        File tmpFile = new File(dir, libType + File.separator + "temp.jar");
        Path libNamePath = Paths.get(dir.toPath().toString(), libType, libName + ".jar");

        // Type and name come from the server stream; these checks reject values that would resolve
        // outside the library directory, such as a name with "../..", before anything is created.
        checkInsideDir(dir, tmpFile.toPath());
        checkInsideDir(dir, libNamePath);

        // получение размера файла
        long lengthTotal = bytesToLong(getBytes(inputStream, Long.BYTES));

        // The size was just read as 8 bytes and decoded big-endian by bytesToLong.
        System.out.printf("\ttype=%s   name=%s   size=%d  -> %s\n", libType, libName, lengthTotal, libNamePath.toString());

        // Creates lib/<type> when the type is new.
        tmpFile.getParentFile().mkdirs();
        tmpFile.createNewFile();

        // чтение файла
        writeFile(tmpFile, inputStream, lengthTotal);

        // An existing jar is removed first. Its entry in deleteLibs, matched by name and type
        // whatever its hash, is also taken out so that doDeleteLibs does not delete the fresh
        // copy.
        if( Files.exists(libNamePath) && Files.isRegularFile(libNamePath) )
        {
            Files.deleteIfExists(libNamePath);

            // пробуем удалить с списка на удаление
            LibInfo libInfo = null;
            for( LibInfo libInfo2 : deleteLibs )
                if( libInfo2.name.equals(libName) && libInfo2.type.equals(libType) )
                {
                    libInfo = libInfo2;
                    break;
                }
            if( libInfo != null )
                deleteLibs.remove(libInfo);
        }

        // The completed temporary file takes the final name.
        Files.move(tmpFile.toPath(), libNamePath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Проверка, что путь находится внутри каталога.
     * @param baseDir
     * @param path
     * @throws IOException
     */
    private static void checkInsideDir(File baseDir, Path path) throws IOException
    {
        // Both paths are made absolute and normalized so that ".." segments are resolved before
        // comparing; startsWith compares whole path elements, so lib2/x is not treated as inside
        // lib.
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        // The base directory itself is also refused as a target.
        if( target.equals(base) || !target.startsWith(base) )
            throw new IOException("Недопустимый путь: " + path);
    }

    /**
     * Запись на диск.
     * @param file
     * @param inputStream
     * @param lengthTotal
     * @throws IOException
     */
    private static void writeFile(File file, InputStream inputStream, long lengthTotal) throws IOException
    {
        // Copies exactly lengthTotal bytes, which leaves the stream at the start of the next
        // record; a size of zero produces an empty file.
        long length = lengthTotal;
        try( FileOutputStream fileOutputStream = new FileOutputStream(file) )
        {
            int b;
            while( length > 0 )
            {
                // Never asks for more than what remains, so no bytes of the next record are taken;
                // e.g. a size of 10000 reads at most 8192 bytes, then at most the 1808 that
                // remain.
                byte[] bytes = new byte[(int)(length > 8192 ? 8192 : length)];
                b = inputStream.read(bytes);
                fileOutputStream.write(bytes, 0, b);
                length -= b;
            }
        }
    }

    /**
     * Преобразуем полученные байты в long.
     * @param bytes
     * @return
     */
    private long bytesToLong(byte[] bytes)
    {
        // Decodes in ByteBuffer's default big-endian order, e.g. seven zero bytes followed by 0x04
        // give 4; the input must be exactly Long.BYTES long.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes);
        buffer.flip();
        return buffer.getLong();
    }

    /**
     * Получаем от сервера len байтов.
     * @param inputStream
     * @param len
     * @return
     * @throws Exception
     */
    private byte[] getBytes(InputStream inputStream, int len) throws Exception
    {
        // Loops because read() may return fewer bytes than requested; bytes.length-len is the
        // offset where the next chunk goes. If the stream ends before len bytes, EOFException is
        // thrown, and len 0 returns an empty array.
        byte[] bytes = new byte[len];

        int b;
        while( len > 0 )
        {
            b = inputStream.read(bytes, bytes.length-len, len);
            if( b == -1 )
                throw new EOFException();
            len -= b;
        }

        return bytes;
    }

    /**
     * Чтение из потока.
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static byte[] readInputStream(InputStream inputStream) throws Exception
    {
        // Reads to the end of the stream in 4096-byte reads and keeps a copy of each chunk, then
        // joins the chunks into one array of the total size. sha256Hex also uses it to pull every
        // byte through a DigestInputStream.
        List<byte[]> list = new ArrayList<>();

        int b;
        int totalCount = 0;
        byte[] block = new byte[4096];

        do
        {
            b = inputStream.read(block);
            // read() can return 0, so only positive counts are stored.
            if( b > 0 )
            {
                totalCount += b;

                byte[] d = new byte[b];
                System.arraycopy(block, 0, d, 0, b);
                list.add(d);
            }
        }
        while( b != -1 );

        // b is reused as the write offset into the joined array.
        b = 0;
        byte[] bytes = new byte[totalCount];
        for( byte[] e : list )
        {
            System.arraycopy(e, 0, bytes, b, e.length);
            b += e.length;
        }

        return bytes;
    }

    /**
     * Ssl не проверяем.
     */
    public static class BGTrustManager extends X509ExtendedTrustManager
    {
        /**
         * Each check method returns without throwing, so any certificate chain is accepted;
         * getHttpClient installs this manager only when anySSL is true.
         */
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
        {}

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
        {}

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
        {}

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
        {}

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
        {}

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
        {}

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }

    /**
     * Получаем Http клиент.
     * @param anySSL
     * @return
     * @throws Exception
     */
    private static HttpClient getHttpClient(boolean anySSL) throws Exception
    {
        // Built once and cached in the static field; later calls get the same client whatever
        // anySSL they pass.
        if( httpClient == null )
        {
            // Connection attempts time out after 3 seconds; NORMAL follows redirects except from
            // HTTPS to HTTP.
            HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .followRedirects(HttpClient.Redirect.NORMAL);

            if( anySSL )
            {
                // не проверяем ssl сертификат сервера
                SSLContext sslContext = SSLContext.getInstance(System.getProperty("version.tls", "TLSv1.2"));
                // The protocol comes from the version.tls property, TLSv1.2 by default; the empty
                // KeyManager array means no client certificate is offered.
                sslContext.init(new KeyManager[0], new TrustManager[]{new BGTrustManager()}, new SecureRandom());
                httpClientBuilder.sslContext(sslContext);

                // не проверяем имя сервера
                SSLParameters sslParameters = new SSLParameters();
                // An empty endpoint identification algorithm turns off the check of the host name
                // against the certificate.
                sslParameters.setEndpointIdentificationAlgorithm("");
                httpClientBuilder.sslParameters(sslParameters);
            }

            httpClient = httpClientBuilder.build();
        }

        return httpClient;
    }

    /**
     * Получаем ответ от сервера.
     * @param serverURL
     * @param outputText
     * @param anySSL
     * @return
     * @throws Exception
     */
    private static InputStream getHttpResponseStream(String serverURL, String outputText, boolean anySSL) throws Exception
    {
        // Each request may take at most 30 seconds. A null outputText sends a GET; otherwise the
        // text is sent as a UTF-8 POST body, and every caller here passes a body.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(serverURL)).timeout(Duration.ofSeconds(30));

        if( outputText == null )
            requestBuilder.GET();
        else
            requestBuilder.POST(HttpRequest.BodyPublishers.ofString(outputText, StandardCharsets.UTF_8));

        HttpResponse<InputStream> response;

        try
        {
            response = getHttpClient(anySSL).send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
        }
        catch (IOException e)
        {
            // Connection failures are rethrown with the URL in the message; the original exception
            // is not attached as the cause.
            throw new Exception("error connect to \"" + serverURL + "\": " + e.toString());
        }

        // Any status of 400 or higher fails before the body is used; the caller must close the
        // returned stream.
        if( response.statusCode() >= 400 )
            throw new Exception("HTTP " + response.statusCode() + " from \"" + serverURL + "\"");

        return response.body();
    }

    /**
     * Преобразуем байты в строку.
     * @param bytes
     * @return
     */
    private static String bytesToHex(byte[] bytes)
    {
        // Each byte becomes two hex digits, high nibble first, e.g. 0x3F gives "3F".
        char[] buffer = new char[bytes.length*2];

        int v;
        int j = 0;
        for ( int i = 0; i < bytes.length; i++ )
        {
            // Masking with 0xFF keeps bytes of 0x80 and above from giving negative indexes.
            v = bytes[i] & 0xFF;
            buffer[j++] = HEX[v >>> 4];
            buffer[j++] = HEX[v & 0x0F];
        }

        return new String(buffer);
    }

    /**
     * Получаем SHA-256 для файла.
     * @param file
     * @return
     * @throws Exception
     */
    public static String sha256Hex(File file) throws Exception
    {
        // The digest is returned as uppercase hex and later compared case-sensitively, so server
        // hashes must use the same case to match.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        try( InputStream inputStream = new FileInputStream(file) )
        {
            // The returned array is discarded; reading through DigestInputStream is what feeds
            // every byte into the digest.
            readInputStream(new DigestInputStream(inputStream, messageDigest));
        }

        return bytesToHex(messageDigest.digest());
    }

    /**
     * Фалы для проверки и загрузки.
     */
    class LibInfo
    {
        String type;
        String name;
        String hash;
        /**
         * Set only from a server line with a fourth field; local entries keep it null, and
         * toString then prints "null".
         */
        String toDir;

        LibInfo(String type, String name, String hash)
        {
            this.type = type;
            this.name = name;
            this.hash = hash;
        }

        /**
         * Parses one tab-separated server line; fewer than three fields throws
         * ArrayIndexOutOfBoundsException, and any fields after the fourth are ignored.
         */
        LibInfo(String info)
        {
            String data[] = info.split("\t");

            type = data[0];
            name = data[1];
            hash = data[2];
            if( data.length > 3 )
                toDir = data[3];
        }

        @Override
        public boolean equals(Object obj)
        {
            if( obj instanceof LibInfo )
            {
                LibInfo libInfo = (LibInfo)obj;

                // Compares type, name and hash exactly, ignoring toDir; an object that is not a
                // LibInfo falls back to identity comparison.
                return name.equals(libInfo.name) && type.equals(libInfo.type) && hash.equals(libInfo.hash);
            }
            else
                return super.equals(obj);
        }

        @Override
        public String toString()
        {
            // The name is padded to 35 characters so the console lists line up.
            return String.format("%s\t%-35s\t%s\t%s", type, name, hash, toDir);
        }
    }

    /**
     * Получаем список серверных файлов.
     * @return
     * @throws Exception
     */
    private List<LibInfo> getServerFilesInfos() throws Exception
    {
        // Same request as getServerLibInfos, but with the getAppsFilesInfos action.
        return _getServerComponentInfos(true);
    }

    /**
     * Проверяем локальные файлы.
     * @param filesRootDir
     * @param serverFileInfos
     * @return
     * @throws Exception
     */
    private List<LibInfo> checkLocalFilesInfos(File filesRootDir, List<LibInfo> serverFileInfos) throws Exception
    {
        // Returns each server entry whose local file is absent or has a different SHA-256; files
        // that match are left out.
        List<LibInfo> missingFiles = new ArrayList<>();

        for( LibInfo serverFileInfo : serverFileInfos )
        {
            String name = serverFileInfo.name;
            // With toDir set, only the last path segment of the name is kept and placed under
            // toDir, e.g. name conf/x.properties with toDir etc gives etc/x.properties; without
            // toDir the name is used as a relative path.
            if( serverFileInfo.toDir != null && !serverFileInfo.toDir.isEmpty() )
            {
                int pos = name.lastIndexOf("/");
                if( pos > -1 )
                    name = name.substring(pos+1);
                name = serverFileInfo.toDir + "/" + name;
            }

            File localFile = new File(filesRootDir, name);

            // A directory or an absent path counts as missing.
            if( localFile.isFile() )
            {
                String localHash = sha256Hex(localFile);
                if( ! localHash.equals(serverFileInfo.hash) )
                    missingFiles.add(serverFileInfo);
            }
            else
                missingFiles.add(serverFileInfo);
        }

        return missingFiles;
    }

    /**
     * Загрузка файлов с сервера.
     * @param filesRootDir
     * @param downloadFiles
     * @throws Exception
     */
    private void doDownloadFiles(File filesRootDir, List<LibInfo> downloadFiles) throws Exception
    {
        // Files are requested by their original type and name, not by the toDir path; where the
        // content lands is decided by the name the server sends back.
        StringBuilder outputText = new StringBuilder("appsType=" + serverAppsType + "&action=getAppsFiles");
        downloadFiles.forEach(e -> outputText.append("&libName=").append(e.type).append("*").append(e.name));

        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ ФАЙЛОВ:\n\t" + serverUrl + "?" + outputText.toString());
        System.out.println("ОТВЕТ:");
        try( InputStream inputStream = getHttpResponseStream(serverUrl, outputText.toString(), serverNoCheckSSL) )
        {
            // Same record framing as doDownloadLibs: a length byte and the type, a length byte and
            // the name, then the size and the content.
            while( true )
            {
                int len = inputStream.read();
                if( len == -1 )
                    break;

                String libType = new String(getBytes(inputStream, len), "UTF-8");
                // An unexpected type is only logged; the record is still written as a file.
                if( !libType.equals("file") )
                    System.out.println("? libType=" + libType);

                len = inputStream.read();
                if( len == -1 )
                    break;

                String fileName = new String(getBytes(inputStream, len), "UTF-8");

                // loadFile must consume exactly the content bytes so the next record is read from
                // its start.
                loadFile(inputStream, filesRootDir, fileName);
            }
        }
    }

    /**
     * загрузка файла из потока в файл.
     * @param inputStream
     * @param filesRootDir
     * @param fileName
     * @throws Exception
     */
    private void loadFile(InputStream inputStream, File filesRootDir, String fileName) throws Exception
    {
        // The .tmp sibling holds the content until it is complete.
        File tmpFile = new File(filesRootDir, fileName + ".tmp");
        File fileNamePath = new File(filesRootDir, fileName);
        // If a .orig sibling exists, the download is written to that file and the file under the
        // plain name is left untouched.
        File origFile = new File(filesRootDir, fileName + ".orig");		// признак того, что это не оригинальный файл, а отредактированный.

        // All three paths are checked so that a name sent by the server cannot point outside the
        // root directory.
        checkInsideDir(filesRootDir, tmpFile.toPath());
        checkInsideDir(filesRootDir, fileNamePath.toPath());
        checkInsideDir(filesRootDir, origFile.toPath());

        if( origFile.isFile() )
            fileNamePath = origFile;

        // получение размера файла
        long lengthTotal = bytesToLong(getBytes(inputStream, Long.BYTES));

        // A trailing " (!)" shows that the .orig file is being written instead of the plain name.
        System.out.printf("\tname=%s   size=%d  -> %s%s\n", fileName, lengthTotal, fileNamePath.toString(), origFile.isFile() ? " (!)" :"");

        // Creates any missing parent directories for files in new subdirectories.
        tmpFile.getParentFile().mkdirs();
        tmpFile.createNewFile();

        // чтение файла
        writeFile(tmpFile, inputStream, lengthTotal);

        // The file is moved into place only after its full content has been written.
        Files.move(tmpFile.toPath(), fileNamePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
