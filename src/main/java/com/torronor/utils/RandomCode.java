/*
 * Builds random strings from a set of options. The constructor splits its argument on '|' into an
 * array shared by the whole class, and the static getRandom draws from it with replacement.
 */
package com.torronor.utils;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * 随机字符：构造时给出以 | 分隔的可选项，getRandom(n) 从中随机取 n 个拼接
 */
public class RandomCode {

    private static final Random random = new Random();
    private static String[] choices = new String[0];

    public RandomCode(String choices) {
        // split takes a regex, where a bare | would match the empty string between characters, so
        // it is quoted. For example, "1|2|3" gives three options.
        RandomCode.choices = choices.split(Pattern.quote("|"));
    }

    public static String getRandom(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each draw may repeat an option, so with options a and b, getRandom(4) can give
            // "abba". Before any constructor runs the array is empty, and nextInt(0) throws
            // IllegalArgumentException.
            code.append(choices[random.nextInt(choices.length)]);
        }
        return code.toString();
    }
}
