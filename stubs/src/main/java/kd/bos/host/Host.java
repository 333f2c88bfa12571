/* Host stand-in: the boot of the stand-in platform. It starts the invoice cloud stand-in
 * (InvoiceCloud) and calls every app starter that the module lists in its resource
 * appstarters.list (one class name a line). */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.TypesContainer;
import kd.bos.framework.lifecycle.appstart.AppStarter;

public class Host {

    /** Boots the stand-in and gives the names of the app starters it called. */
    public static List<String> boot() {
        InvoiceCloud.start();
        List<String> started = new ArrayList<>();
        for (String className : lines("appstarters.list")) {
            ((AppStarter) TypesContainer.createInstance(className)).start();
            started.add(className);
        }
        return started;
    }

    /** The lines (one name each) of every resource file of the name on the class path. */
    public static List<String> lines(String resource) {
        List<String> names = new ArrayList<>();
        for (List<String> file : read(resource, in -> new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .lines().filter(line -> !line.isBlank()).map(String::trim).toList())) {
            names.addAll(file);
        }
        return names;
    }

    /** Every resource file of the name on the class path, as properties, in class path order. */
    public static List<Properties> properties(String resource) {
        return read(resource, in -> {
            Properties file = new Properties();
            file.load(in);
            return file;
        });
    }

    private interface Reader<T> {
        T read(InputStream in) throws IOException;
    }

    private static <T> List<T> read(String resource, Reader<T> reader) {
        List<T> read = new ArrayList<>();
        try {
            Enumeration<URL> files = Host.class.getClassLoader().getResources(resource);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    read.add(reader.read(in));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return read;
    }
}
