/*
 * Offers static format checks for email, mobile number, digit and IPv4 strings, plus bean
 * validation through one shared javax.validation validator. validate looks up the form class's
 * properties through BeanCollection and validates them one at a time. It throws a
 * TerminationException with ERROR_BAD_PARAM at the first property that has violations.
 */
package cn.dradaria.framework.mvc.validator;

import cn.dradaria.framework.bean.BeanCollection;
import cn.dradaria.framework.bean.BeanDescriptor;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;

import java.beans.PropertyDescriptor;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;

import org.apache.commons.lang.StringUtils;

public class Validator {


    public static final String KEYWORDREGEX = "";
    public static final String EMAILREGEX = "^[a-z0-9A-Z][a-z0-9A-Z\\.\\-_]+[a-z0-9A-Z]@([a-z0-9A-Z]+(\\-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";


    private static final Pattern emailPattern = Pattern.compile(EMAILREGEX);
    private static final Pattern mobilePattern = Pattern.compile("^((13[0-9])|(14[47])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}$");
    private static final Pattern numPattern = Pattern.compile("[0-9]*");


    /**
     * Built once at class load and shared by every call.
     */
    private final static javax.validation.Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * 校验是否是合法的email地址
     */
    public static boolean isEmailFormat(String email) {
        if (StringUtils.isEmpty(email)) { return false; }
        Matcher mat = emailPattern.matcher(email);
        // Only lengths from 4 to 64 are accepted; the pattern is anchored at both ends, so find
        // must match the whole string.
        if ((email.length() > 64) || (email.length() < 4)) {
            return false;
        } else {
            return mat.find();
        }
    }
    /**
     * 校验是否是合法的手机号
     */
    public static boolean isMobileFormat(String mobile) {
        if (StringUtils.isBlank(mobile)) { return false; }
        Matcher mat = mobilePattern.matcher(mobile);
        // matches requires the whole value to be eleven digits, beginning with one of the prefixes
        // in the pattern.
        return mat.matches();
    }

    public static boolean isNumber(String num)
    {
        // The pattern alone would accept an empty string, so empty input is rejected first; "123"
        // passes, while "12a" and "-1" fail.
        if (StringUtils.isEmpty(num)) { return false; }
        Matcher mat = numPattern.matcher(num);
        return mat.matches();
    }

    public static boolean isIP(String str){
        // Each octet must be in the range 0-255; the [0-1]\d{2} branch also accepts three-digit
        // forms with leading zeros, such as "010".
        String num="(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
        String regex="^"+num+"\\."+num+"\\."+num+"\\."+num+"$";
        return str.matches(regex);
    }





    public static <T> void validate(T form, Class<?>... groups) throws TerminationException {
        BeanDescriptor beanDescriptor = BeanCollection.getBeanDescriptor(form.getClass());
        // Properties are checked in the map's iteration order, which decides which failure is
        // reported first.
        for (Map.Entry<String, PropertyDescriptor> entity : beanDescriptor.getProperties().entrySet()) {
            validateParam(form, entity.getValue(), groups);
        }
    }

    private static <T> void validateParam(T form, PropertyDescriptor property, Class<?>... groups) throws TerminationException {
        Set<ConstraintViolation<T>> constraintViolations = validator.validateProperty(form, property.getDisplayName(), groups);
        if (!constraintViolations.isEmpty()) {
            // Only the first violation's message is reported, prefixed by the property name; which
            // violation comes first depends on the set's iteration order.
            throw new TerminationException(ErrorCodes.ERROR_BAD_PARAM, property.getName() + "校验失败:" + constraintViolations.iterator().next().getMessage());
        }
    }


}
