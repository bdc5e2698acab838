package com.fs.arpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Runs the game in MicroEmulator's headless mode, in this JVM, and drives it by keys. */
final class Emulator {

    private Emulator() {
    }

    /** Starts the MIDlet with the shipped descriptor once per JVM and waits until the title menu has loaded. */
    static LaunchScreen start() throws Exception {
        if (Game.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "src/main/jad/arpg.jad",
                    "com.fs.arpg.Game"});
        }
        return title();
    }

    /** Waits until the title menu is the top screen and done loading. */
    static LaunchScreen title() throws Exception {
        for (int i = 0; i < 200; i++) {
            Object top = top();
            if (top instanceof LaunchScreen && !((Boolean) get(top, "firstFrame")).booleanValue()) {
                return (LaunchScreen) top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the title menu did not load; top screen: " + top());
    }

    /** The screen that gets the keys. */
    static Component top() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("topScreen");
        m.setAccessible(true);
        return (Component) m.invoke(null);
    }

    /** Presses and releases each key, letting the frame loop handle it. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Game.canvas.keyPressed(code);
            Game.canvas.keyReleased(code);
            frames(2);
        }
    }

    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.tick + n;
        for (int i = 0; i < 100 * n && GameCanvas.tick < end; i++) {
            Thread.sleep(20);
        }
    }

    /** A field of the object (or of its class when it is a Class), private ones included. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sets a field declared by the object's own class. */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static boolean getBoolean(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }
}
