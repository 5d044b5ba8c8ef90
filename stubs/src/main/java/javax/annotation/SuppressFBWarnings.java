package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Host stand-in: tells static analysis to suppress the named warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PARAMETER,
                ElementType.LOCAL_VARIABLE } )
public @interface SuppressFBWarnings
{

    /**
     * The names of the suppressed warnings.
     * @return the names
     */
    String[] value() default {};

    /**
     * Why the warnings do not apply.
     * @return the reason
     */
    String justification() default "";
}
