// Stand-in for the icepick library (not served by any registry here): marks a field that
// Icepick saves and restores through the generated Target$$Icepick class.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
