package com.teldaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs, begun behind the splash's config step (see Host.launchBehindConfig). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun loginChecksFieldsAndPasswordThenOpensMain() {
        val activity = Host.launchBehindConfig()
        assertEquals(OnboardingFragment::class.java, Host.screen(activity)!!.javaClass)
        Host.click(R.id.loginButton)
        assertTrue(Host.texts().contains("This field is required"))
        Host.type(R.id.phoneTextInputEditText, "0944123456")
        Host.type(R.id.passwordTextInputEditText, "wrong")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.texts().contains("The password is incorrect.") })
        Host.click(R.id.button)
        Host.type(R.id.passwordTextInputEditText, "sami1234")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
    }
}
