/*
 * Gives every entity subclass a shared toString that lists its fields by reflection. The format
 * uses one style built once when the class loads, and the class also marks its subclasses
 * Serializable.
 */
package hr.obderia.u03.kp.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An abstract base class for entity classes.
 */
public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = -6554479966220514133L;

	private static ToStringStyle TO_STRING_STYLE;

	static {
		final StandardToStringStyle style = new StandardToStringStyle();
		style.setUseShortClassName(true);
		style.setContentStart("{");
		style.setContentEnd("}");
		style.setNullText("null");
		style.setFieldSeparator(", ");
		style.setUseIdentityHashCode(false);
		style.setArrayStart("[");
		style.setArrayEnd("]");
		TO_STRING_STYLE = style;
	}

    @Override
    public String toString() {
        // Output looks like EMail{eMailAddress=null, confirmationCode=null, eMailActive=null}: the
        // short class name, braces, comma-separated name=value pairs and no identity hash.
        return ReflectionToStringBuilder.reflectionToString(this,
                TO_STRING_STYLE);
    }

}
