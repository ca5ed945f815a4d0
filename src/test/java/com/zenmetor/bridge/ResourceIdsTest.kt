/*
 * Uses reflection to check that every static int field in each nested class of AppResources equals
 * the same-named field in the matching generated R class. It also asserts that exactly 342 fields
 * were compared, so adding or removing a constant without updating the count fails the test.
 */
package com.zenmetor.bridge

import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceIdsTest {
    @Test
    fun rIdsEqualAppResourcesNumbers() {
        var checked = 0
        for (group in AppResources::class.java.declaredClasses) {
            val r = Class.forName("com.zenmetor.bridge.R$" + group.simpleName)
            for (field in group.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }) {
                assertEquals("${group.simpleName}.${field.name}", field.getInt(null), r.getField(field.name).getInt(null))
                checked++
            }
        }
        assertEquals(342, checked)
    }
}
