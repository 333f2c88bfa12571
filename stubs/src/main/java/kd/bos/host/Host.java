/* Host stand-in: the boot of the stand-in platform. It starts the invoice cloud stand-in
 * (InvoiceCloud) and calls every app starter that the module lists in its resource
 * appstarters.list (one class name a line). */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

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
    static List<String> lines(String resource) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> lists = Host.class.getClassLoader().getResources(resource);
            while (lists.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (!line.isBlank()) {
                            names.add(line.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
