package com.torvevio.hatimammor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

/**
 * The start. Robolectric is Android here, and this does the system's part and a bound client's:
 * it runs the script named by -Dhost.script, one line at a time, and prints every status change
 * and AudioCache broadcast. The tests drive the service through it too.
 *
 *   mvn -q test -Dtest=AudioCacheHost -Dhost.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    final Application app = RuntimeEnvironment.getApplication();
    // One live instance per service class, and the last startId that each was given.
    final Map<Class<?>, Service> services = new HashMap<>();
    final Map<Class<?>, Integer> startIds = new HashMap<>();
    // AsyncTasks run here, so that the host can tell when they are done.
    final ThreadPoolExecutor tasks = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> changes = new ArrayList<>();
    AudioCacheService service;

    public AudioCacheHost() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);

        IntentFilter intentFilter = new IntentFilter();
        for(String action : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED STATUS_CHANGE ERROR LOADED SAVED CANCELLED".split(" ")) {
            intentFilter.addAction("com.torvevio.hatimammor.AudioCache.broadcast." + action);
        }
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                System.out.println(intent.getAction().replace("com.torvevio.hatimammor.AudioCache.", "") + " " + extras(intent.getExtras()));
            }
        }, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void run() throws Exception {
        for(String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            if(!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                run(line.trim());
            }
        }

        stop();
    }

    // Creates AudioCacheService and binds to it when none is live, as the system does for a client.
    AudioCacheService bind() {
        if(service == null) {
            service = ((LocalBinder)start(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class))).getService();
            service.setListener((uri, status) -> {
                changes.add(uri + " " + status);
                System.out.println("listener " + uri + " " + status);
            });
        }

        return service;
    }

    void run(String line) throws Exception {
        String[] words = line.split(" +");
        if(words[0].equals("stop")) {
            stop();
            return;
        }

        bind();
        if(words[0].equals("call")) {
            for(Method method : AudioCacheService.class.getMethods()) {
                if(method.getName().equals(words[1]) && (method.getParameterCount() == words.length - 2)) {
                    Object[] args = new Object[words.length - 2];
                    for(int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        String value = words[i + 2];
                        args[i] = (type == boolean.class)? (Object)Boolean.parseBoolean(value)
                                : (type == int.class)? (Object)Integer.parseInt(value)
                                : (type == CacheStatus.class)? CacheStatus.valueOf(value) : value;
                    }

                    Object result = method.invoke(service, args);
                    if(result instanceof CacheItem) {
                        CacheItem item = (CacheItem)result;
                        result = "CacheItem status=" + item.status + " progress=" + item.progress + " filePath=" + item.filePath + " available=" + item.available;
                    }
                    if(method.getReturnType() != void.class) {
                        System.out.println(words[1] + " = " + result);
                    }
                }
            }
        } else {
            // As am startservice would: true and false go as booleans, anything else as a string.
            Intent intent = new Intent(app, AudioCacheService.class);
            intent.setAction("com.torvevio.hatimammor.AudioCache.action." + words[0]);
            for(int i = 1; i < words.length; i++) {
                String[] extra = words[i].split("=", 2);
                String name = "com.torvevio.hatimammor.extra." + extra[0];
                if(extra[1].equals("true") || extra[1].equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(extra[1]));
                } else {
                    intent.putExtra(name, extra[1]);
                }
            }
            deliver(intent);
        }

        settle();
    }

    // Destroys AudioCacheService as stopService would, and lets what its onDestroy starts finish.
    void stop() throws Exception {
        if(service != null) {
            services.remove(AudioCacheService.class).onDestroy();
            startIds.remove(AudioCacheService.class);
            service = null;
        }

        settle();
    }

    Service start(Class<?> type) {
        return services.computeIfAbsent(type, key -> Robolectric.buildService(key.asSubclass(Service.class)).create().get());
    }

    // Hands a started intent, parcelled as Android does, to the declared service that it names.
    void deliver(Intent intent) throws Exception {
        app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
        Class<?> type = Class.forName(intent.getComponent().getClassName());

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(type.getClassLoader());

        start(type).onStartCommand(delivered, 0, startIds.merge(type, 1, Integer::sum));
    }

    // Runs the main looper, hands on started intents and destroys the services that have stopped
    // themselves, until nothing more happens.
    void settle() throws Exception {
        while(true) {
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent = shadowOf(app).getNextStartedService();
            if(intent != null) {
                deliver(intent);
                continue;
            }

            for(Iterator<Map.Entry<Class<?>, Service>> iterator = services.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Class<?>, Service> entry = iterator.next();
                ShadowService shadow = shadowOf(entry.getValue());
                // Stopped with an older startId, an IntentService still has intents queued.
                if(shadow.isStoppedBySelf() && (shadow.getStopSelfId() == startIds.get(entry.getKey()))) {
                    entry.getValue().onDestroy();
                    iterator.remove();
                    startIds.remove(entry.getKey());
                }
            }

            if((services.size() == ((service != null)? 1 : 0)) && (tasks.getActiveCount() == 0) && tasks.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        for(String key : new TreeSet<>(bundle.keySet())) {
            text.append(key.replace("com.torvevio.hatimammor.extra.", "")).append('=').append(bundle.get(key)).append(' ');
        }

        return text.toString().trim();
    }
}
