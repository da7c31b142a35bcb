/*
 * Tests FeedbackForm through CreateDRFormTest.check, with no request parameters and the three
 * field values as the properties' defaults. signIn delegates to CreateDRFormTest, so the drtest
 * user that check puts in the request is set.
 */
package com.cyrarex.pws.forms;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FeedbackForm's checks: every failing field has its own message.
 */
public class FeedbackFormTest {

    @BeforeClass
    public static void signIn() throws Exception {
        CreateDRFormTest.signIn();
    }

    private static String check(String name, String mail, String content) throws Exception {
        return CreateDRFormTest.check(FeedbackForm.class, new String[]{"clientName", "clientMail", "mailContent"},
                Collections.<String, String>emptyMap(), name, mail, content);
    }

    @Test
    public void everyFieldIsRequiredMailCheckedAndTagsRefused() throws Exception {
        // With all three fields empty, each field gets its own message, in the order check joins
        // them.
        assertEquals("clientName: Введите ваше имя; "
                + "clientMail: Введите адрес вашей электронной почты для ответа; "
                + "mailContent: Введите текст обращения", check("", "", ""));
        assertEquals("clientMail: Неправильный адрес электронной почты", check("Ivan", "ivan@demo", "Hello"));
        // Angle brackets in the text are refused under mailContent.
        assertEquals("mailContent: Текст обращения не может содержать символы '<' и '>'",
                check("Ivan", "ivan@demo.test", "a <b> c"));
        assertEquals("", check("Ivan", "ivan.petrov@mail.demo.ru", "Hello"));
    }
}
