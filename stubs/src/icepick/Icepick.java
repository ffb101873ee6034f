// Stand-in for the icepick library (not served by any registry here): finds the generated
// Target$$Icepick class of an object (or of its nearest superclass that has one) and lets it
// save or restore the object's @State fields.
package icepick;

import android.os.Bundle;

public final class Icepick {
    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.save(target, state);
        }
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.restore(target, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick").getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the injector of " + c.getName(), e);
            }
        }
        return null;
    }
}
