/* Stand-in for the maker's framework (not served by any registry): the primary key annotation of its DbUtils. */
package com.bratavik.framework.swordfish.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the primary key field; column names its column, the field's own name by default. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
