/*
 * String helpers for validating passwords and turning text into lowercase, hyphenated, accent-free
 * form.
 */
package com.ixtevio.utils

import android.content.Context
import android.widget.Toast

import com.ixtevio.sample.R

import java.text.Normalizer
import java.util.regex.Pattern

import timber.log.Timber

fun checkPassword(pass: String, context: Context): Boolean {
        var valid = true
        // Only empty passwords are rejected, and a toast explains why.
        if (pass.isEmpty()) {
            Toast.makeText(context,
                    context.getString(R.string.password_must_contain_at_least_one_character), Toast.LENGTH_SHORT)
                    .show()
            valid = false
        }
        return valid
    }

fun cleanInvalidCharacters(str: String): String {
        try {
            // NFD splits accented letters into a base letter plus combining marks, which are then
            // removed. For example, "Đà Nẵng" becomes "Đa Nang", then "đa nang", then "da-nang".
            // "đ" has no decomposition, so it is replaced separately.
            var temp = Normalizer.normalize(str, Normalizer.Form.NFD)
            val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            temp = pattern.matcher(temp).replaceAll("")
            temp = temp.toLowerCase()
            return temp.replace(" ", "-").replace("đ", "d")

        } catch (ex: Exception) {
            Timber.e(ex)
            return ""
        }

    }
