package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.*

enum class Size { Compact, Wide }

@Composable
fun windowSize() = if (LocalConfiguration.current.screenWidthDp >= 600) Size.Wide else Size.Compact

object S {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}

object T {
    val display = 28.sp
    val caption = 13.sp
}

object Money {
    val owed = Color(0xFFC62828)
    val good = Color(0xFF2E7D32)
}

fun money(amount: Double) = String.format("K %,.2f", amount)

@Composable
fun Page(title: String? = null, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.lg), Arrangement.spacedBy(S.sm)) {
        title?.let { Text(it, fontSize = T.display, fontWeight = FontWeight.Bold) }
        content()
    }

@Composable
fun KeyValue(key: String, value: String, tone: Color = Color.Unspecified) = Row(Modifier.fillMaxWidth().padding(vertical = S.sm)) {
    Text(key, Modifier.weight(1f))
    Text(value, color = tone, fontWeight = FontWeight.Bold)
}

@Composable
fun StatCard(
    label: String, value: String, modifier: Modifier = Modifier, sub: String? = null,
    icon: ImageVector? = null, tone: Color? = null, emphasise: Boolean = false,
) = Card(modifier) {
    Column(Modifier.padding(S.md)) {
        Row { icon?.let { Icon(it, null, tint = tone ?: Color.Unspecified) }; Text(label, fontSize = T.caption) }
        Text(value, color = tone ?: Color.Unspecified, fontSize = if (emphasise) 28.sp else 22.sp, fontWeight = FontWeight.Bold)
        sub?.let { Text(it, fontSize = T.caption) }
    }
}

@Composable
fun HorizonField(
    value: String, onValueChange: (String) -> Unit, label: String, placeholder: String? = null, helper: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default, error: String? = null, secret: Boolean = false,
) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } },
    supportingText = (error ?: helper)?.let { { Text(it) } }, isError = error != null, keyboardOptions = keyboardOptions, singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)
