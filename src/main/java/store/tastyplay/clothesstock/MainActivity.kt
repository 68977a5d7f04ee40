/*
 * Runs the clothing stock screen. StockApp reads the DeskBook document into a Stock and shows it
 * on five tabs. It opens a variant or movement editor as a dialog while editingState or
 * movementState holds a variant, and the cards set those states. Each editor's save builds a whole
 * new Stock and passes it to saveStock, which refuses when the book is locked or failed to parse,
 * rejects a Stock whose validate throws, and otherwise writes its JSON through DeskBook.save. A
 * successful save clears the state, which closes the dialog, and recomposition then rereads the
 * updated document.
 */
package store.tastyplay.clothesstock

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Подготовка средств Android до первого кадра. Сам UI живёт в Compose, а
 * Activity остаётся маленьким входом приложения.
 */
class MainActivity : ComponentActivity() {
    /**
     * install takes this activity and runs ahead of setContent, so nothing composed under ProShell
     * runs before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        setContent { ProShell { StockApp() } }
    }
}

/**
 * Builds the starting book: three variants that share one article and name, sizes M and L in blue
 * plus M in white, each with one incoming movement of 5 at its cost, dated today. Every variant
 * and movement gets a fresh deskId().
 */
fun stockSeed(): JSONObject {
    val first = Variant(deskId(), "ПРИМЕР-01", "Учебная футболка", "M", "Синий", "500", "1100")
    val second = Variant(deskId(), first.sku, first.name, "L", "Синий", "500", "1100")
    val third = Variant(deskId(), first.sku, first.name, "M", "Белый", "500", "1100")
    val seedRows = listOf(first, second, third).map { row ->
        Movement(deskId(), row.id, LocalDate.now().toString(), "Приход", 5, row.cost, "Учебный остаток — данные вымышлены")
    }
    return Stock(listOf(first, second, third), seedRows).json()
}

/**
 * The tab, SKU filter and both dialog states are held with remember, not rememberSaveable, so they
 * reset when the activity is recreated.
 */
@Composable
fun StockApp() {
    val context = LocalContext.current
    val book = rememberDeskBook(::stockSeed)
    val exporter = rememberDeskExporter()
    var tab by remember { mutableStateOf("Остатки") }
    var skuFilter by remember { mutableStateOf<String?>(null) }
    val editingState = remember { mutableStateOf<Variant?>(null) }
    var editingVariant by editingState
    val movementState = remember { mutableStateOf<Variant?>(null) }
    var movementVariant by movementState
    // If Stock.read cannot parse the document, an empty Stock is shown instead. loaded stays a
    // failure, which shows the notice below, disables adding and makes saveStock refuse.
    val loaded = runCatching { Stock.read(book.document) }
    val stock = loaded.getOrElse { Stock(emptyList(), emptyList()) }
    DeskLayout("Склад одежды", "Размеры, цвета и собственные движения") {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("Остатки", "Матрица", "Движения", "Отчёты", "Копия и помощь").forEach { item ->
                TextButton(onClick = { tab = item }) { Text(item) }
            }
        }
        if (book.error.isNotBlank() || loaded.isFailure) {
            DeskNotice(
                if (book.error.isBlank()) "Книга не прочитана; изменения заблокированы"
                else book.error
            )
        }
        when (tab) {
            "Остатки" -> {
                // Adding needs fewer than 500 variants, a parsed document and an unlocked book, so
                // at 500 the button is disabled.
                val canAddVariant = stock.variants.size < 500 &&
                    loaded.isSuccess && !book.locked
                // The new variant gets a fresh id and blank fields, and it joins the list only
                // when the editor saves.
                val openVariant = {
                    val createVariant = { editingVariant = Variant(deskId(), "", "", "", "", "0", "0") }
                    if (stock.variants.size >= 20) {
                        ProUi.guard(
                            context as ComponentActivity,
                            "Каталог более 20 вариантов",
                            createVariant
                        )
                    } else createVariant()
                }
                DeskAction("Добавить размер / цвет", canAddVariant, openVariant)
                DeskNotice("До 20 вариантов бесплатно; до 500 и отчёты — PRO. Один артикул + размер + цвет образуют отдельный остаток. Стартовые записи — учебные.")
                val listVariants = stock.variants
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val card = VariantCardItem(listVariants, stock, movementState, editingState)
                    // Items are keyed by each Variant's id, so rows keep their state when the list
                    // changes order.
                    items(
                        listVariants.size, key = ItemKey({ (this as Variant).id }, listVariants),
                        contentType = ItemContentType(NoItemKey, listVariants)
                    ) { index -> card(this, index) }
                }
            }
            "Матрица" -> {
                val skuChoices = stock.variants.map { it.sku }.distinct()
                // A remembered SKU that no longer exists falls back to the first SKU. With no
                // variants, selectedSku is null and the matrix stays empty.
                val selectedSku = skuFilter?.takeIf { it in skuChoices } ?:
                    skuChoices.firstOrNull()
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    skuChoices.forEach { sku ->
                        FilterChip(
                            selected = selectedSku == sku,
                            onClick = { skuFilter = sku },
                            label = { Text(sku) }
                        )
                    }
                }
                val rows = stock.variants.filter { it.sku == selectedSku }
                // Sizes and colors keep the order in which they first appear in the variant list,
                // so the matrix follows entry order and is not sorted.
                val sizes = rows.map { it.size }.distinct()
                val colors = rows.map { it.color }.distinct()
                DeskNotice("Матрица наличия, шт. "
                    + "Пустое сочетание обозначается тире. Для нового размера/цвета добавьте вариант в «Остатках».")
                LazyColumn(Modifier.weight(1f)) {
                    colors.forEach { color ->
                        item {
                            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(color, style = MaterialTheme.typography.titleMedium)
                                    sizes.forEach { size ->
                                        val cell = rows.firstOrNull {
                                            it.color == color && it.size == size
                                        }
                                        Row(
                                            Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            Text(size)
                                            Text(
                                                cell?.let { stock.quantity(it.id).toString() } ?: "—"
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            "Движения" -> {
                DeskNotice(stock.movements.size.toString() + "/5000 записей. " +
                    "Ошибочную продажу исправьте возвратом; приход — списанием. История не перезаписывается.")
                // Movements are appended at the end on save, so the reversed view lists the newest
                // first. asReversed wraps the list and does not copy it.
                val newestMoves = stock.movements.asReversed()
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The variant is looked up by the movement's variant id. MovementCardItem
                    // throws if no variant with that id exists.
                    val card = MovementCardItem(newestMoves, stock)
                    items(
                        newestMoves.size, key = ItemKey({ (this as Movement).id }, newestMoves),
                        contentType = ItemContentType(NoItemKey, newestMoves)
                    ) { index -> card(this, index) }
                }
            }
            "Отчёты" -> {
        // unitsOnHand is a Long sum of each variant's quantity, recomputed whenever this tab
        // recomposes.
        var unitsOnHand = 0L
        stock.variants.forEach { unitsOnHand += stock.quantity(it.id) }
        // Stock value uses each variant's current cost, not the price on past movements, and
        // BigDecimal keeps the decimal strings exact. For example, cost "500" with quantity 5 adds
        // 2500.
        var costStock = BigDecimal.ZERO
        stock.variants.forEach { variant ->
            costStock = costStock.add(
                BigDecimal(variant.cost).multiply(
                    BigDecimal(stock.quantity(variant.id))
                )
            )
        }
        // Sales add their amount() and returns subtract it, while incoming stock and write-offs
        // leave the figure unchanged. For example, a sale amounting to 2200 and a return of 1100
        // give 1100.
        var netRevenue = BigDecimal.ZERO
        stock.movements.forEach { move ->
            when (move.kind) {
                "Продажа" -> netRevenue = netRevenue.add(move.amount())
                "Возврат" -> netRevenue = netRevenue.subtract(move.amount())
            }
        }
        DeskNotice("Вариантов: " + stock.variants.size + "\n" +
            "Остаток: " + unitsOnHand + " шт.\n" +
            "Стоимость по текущей закупочной цене: " + deskMoney(costStock) + "\n" +
            "Продажи минус возвраты: " + deskMoney(netRevenue))
        // Builds one text line per variant between a dated header and a totals footer, then
        // renders the PDF. Any exception from deskPdf or the exporter call is caught and shown as
        // a toast.
        fun exportStockReport() {
            val lines = listOf("Остатки на " + LocalDate.now(), "") +
                stock.variants.map { variant ->
                    variant.sku + " · " + variant.name + " · размер " + variant.size +
                        " · " + variant.color + ": " + stock.quantity(variant.id) +
                        " шт.; закупка " + deskMoney(BigDecimal(variant.cost)) +
                        ", цена " + deskMoney(BigDecimal(variant.price))
                } +
                listOf(
                    "",
                    "Итого " + unitsOnHand + " шт. Стоимость " +
                        deskMoney(costStock),
                    "Остатки основаны на введённых вами движениях. Не являются " +
                        "бухгалтерской или налоговой отчётностью."
                )
            runCatching {
                val document = deskPdf("Инвентаризация одежды", lines)
                exporter(
                    DeskOutput("clothing-inventory.pdf", "application/pdf", document),
                    true
                )
            }.onFailure {
                deskToast(context, "Не удалось подготовить документ")
            }
        }
        DeskAction(
            "Инвентаризация PDF · PRO",
            onClick = { exportStockReport() }
        )
        // Writes a header row plus one row per variant. Cost and price go out as the stored plain
        // decimal strings, and deskCsv turns the table into bytes.
        fun exportStockCsv() {
            val table = listOf(
                listOf(
                    "Артикул", "Название", "Размер", "Цвет", "Остаток шт",
                    "Закупка RUB", "Цена RUB"
                )
            ) +
                stock.variants.map { variant ->
                    listOf(
                        variant.sku,
                        variant.name,
                        variant.size,
                        variant.color,
                        stock.quantity(variant.id).toString(),
                        variant.cost,
                        variant.price
                    )
                }
            val data = deskCsv(table)
            exporter(
                DeskOutput("clothing-inventory.csv", "text/csv", data),
                true
            )
        }
        DeskAction(
            "Остатки CSV · PRO",
            onClick = { exportStockCsv() }
        )
        // Exports every movement in stored order, oldest first, joined to its variant for article,
        // size and color. first throws NoSuchElementException when a movement names a variant id
        // that is absent.
        fun exportMovesCsv() {
            val table = listOf(
                listOf(
                    "Дата", "Тип", "Артикул", "Размер", "Цвет", "Количество",
                    "Цена RUB", "Примечание"
                )
            ) +
                stock.movements.map { move ->
                    val variant = stock.variants.first { it.id == move.variant }
                    listOf(
                        move.day,
                        move.kind,
                        variant.sku,
                        variant.size,
                        variant.color,
                        move.quantity.toString(),
                        move.price,
                        move.note
                    )
                }
            val data = deskCsv(table)
            exporter(
                DeskOutput("clothing-movements.csv", "text/csv", data),
                true
            )
        }
        DeskAction(
            "Все движения CSV · PRO",
            onClick = { exportMovesCsv() }
        )
        DeskNotice("Денежные показатели — введённые суммы. " +
            "Комиссии, расходы, налоги и реальная прибыль здесь не вычисляются.")
            }
            "Копия и помощь" -> DeskAbout(book, exporter)
        }
    }
    // The editor dialog shows while editingVariant is non-null. dismiss is remembered once, but
    // save is rebuilt whenever loaded, book, context or stock changes, so it works on the current
    // Stock.
    editingVariant?.let { variant ->
        val dismiss = remember { { editingVariant = null } }
        val save = remember(loaded, book, context, stock) {
            { value: Variant ->
                val preserved = stock.variants.filter { it.id != value.id }
                // The edited variant replaces its old entry by id and is appended at the end:
                // editing a in [a, b, c] stores [b, c, a]. A new variant has an unused id, so it
                // is simply appended.
                if (saveStock(loaded, book, context, stock.copy(variants = preserved + value))) {
                    // The dialog closes only after a successful write, so a rejected or failed
                    // save leaves it open with the entered values.
                    editingVariant = null
                }
                Unit
            }
        }
        VariantEditor(variant, dismiss, save)
    }
    // total is the variant's current quantity. It is passed as onHand so the editor can refuse
    // outgoing movements larger than the stock.
    movementVariant?.let { variant ->
        val total = stock.quantity(variant.id)
        val dismiss = remember { { movementVariant = null } }
        val save = remember(loaded, book, context, stock) {
            { entry: Movement ->
                val updated = stock.copy(movements = stock.movements + entry)
                // The new movement goes at the end of the history, and existing entries are never
                // changed here.
                if (saveStock(loaded, book, context, updated)) movementVariant = null
                Unit
            }
        }
        MovementEditor(variant, total, dismiss, save)
    }
}

/**
 * Shows one variant card. Its buttons write the variant into the shared states, which opens the
 * matching dialog in StockApp.
 */
@Composable
fun VariantCardContent(
    variant: Variant, stock: Stock,
    movementState: MutableState<Variant?>, editingState: MutableState<Variant?>
) {
    Column(Modifier.padding(12.dp)) {
        Text(variant.sku + " · " + variant.name)
        Text(variant.size + " / " + variant.color + " · " + stock.quantity(variant.id) + " шт.")
        Text(
            "Закупка " + deskMoney(BigDecimal(variant.cost)) +
                " · Продажа " + deskMoney(BigDecimal(variant.price))
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
        ) {
            TextButton(onClick = { editingState.value = variant }, content = editButtonLabel)
            TextButton(onClick = { movementState.value = variant }, content = movementButtonLabel)
        }
    }
}

/**
 * One history line, and a blank note adds no extra line.
 */
@Composable
fun MovementCardContent(movement: Movement, variant: Variant) {
    Text(
        movement.day + " · " + movement.kind + " · " + variant.sku +
            " · " + variant.size + "/" + variant.color +
            " · " + movement.quantity + " шт.\n" +
            deskMoney(movement.amount()) + if (movement.note.isBlank()) "" else "\n" + movement.note,
        modifier = Modifier.padding(12.dp)
    )
}

/**
 * The order of checks matters. A failed parse or a locked book returns false before validation. A
 * Stock whose validate throws gets a toast and is not written. Only then does DeskBook.save run,
 * and its own failure sets book.error for the notice.
 */
private fun saveStock(
    loaded: Result<Stock>, book: DeskBook, context: Context, value: Stock
): Boolean {
    if (loaded.isFailure || book.locked) return false
    if (runCatching { value.validate() }.isFailure) {
        deskToast(context, "Проверьте остаток и уникальность артикула, размера и цвета")
        return false
    }
    return book.save(value.json())
}

/**
 * Editor fields start from startVariant and stay raw text until submit.
 */
@Composable
private fun VariantEditor(
    startVariant: Variant, dismiss: () -> Unit,
    saveVariant: (Variant) -> Unit
) {
    val context = LocalContext.current
    var sku by remember { mutableStateOf(startVariant.sku) }
    var name by remember { mutableStateOf(startVariant.name) }
    var size by remember { mutableStateOf(startVariant.size) }
    var color by remember { mutableStateOf(startVariant.color) }
    var cost by remember { mutableStateOf(startVariant.cost) }
    var price by remember { mutableStateOf(startVariant.price) }
    val submit = remember(startVariant, context, saveVariant) {
        {
            // Names pass through deskName and prices through deskNumber, and a null number fails
            // on !!. Variant.read must also accept the candidate's JSON, so any throw gives a null
            // candidate and a toast. copy keeps the original id, so an edit replaces the variant
            // and does not add a new one.
            val candidate = runCatching {
                val value = startVariant.copy(
                    sku = deskName(sku),
                    name = deskName(name),
                    size = deskName(size),
                    color = deskName(color),
                    cost = deskNumber(cost)!!.toPlainString(),
                    price = deskNumber(price)!!.toPlainString()
                )
                Variant.read(value.json())
                value
            }.getOrNull()
            if (candidate == null) {
                deskToast(context, "Заполните артикул, название, размер, цвет и неотрицательные цены")
            } else saveVariant(candidate)
            Unit
        }
    }
    DeskForm("Вариант одежды", dismiss, submit) {
        DeskField("Артикул", sku, { sku = it })
        DeskField("Название", name, { name = it })
        DeskField("Размер", size, { size = it })
        DeskField("Цвет", color, { color = it })
        DeskField("Закупочная цена, ₽", cost, { cost = it }, number = true)
        DeskField("Цена продажи, ₽", price, { price = it }, number = true)
    }
}

/**
 * Starts as an incoming movement dated today, with quantity 1 and the variant's cost as the price.
 */
@Composable
private fun MovementEditor(
    variant: Variant, onHand: Long, dismiss: () -> Unit,
    saveMovement: (Movement) -> Unit
) {
    val context = LocalContext.current
    var kind by remember { mutableStateOf("Приход") }
    var day by remember { mutableStateOf(LocalDate.now().toString()) }
    var quantity by remember { mutableStateOf("1") }
    var price by remember { mutableStateOf(variant.cost) }
    var note by remember { mutableStateOf("") }
    val submit = remember(variant, context, onHand, saveMovement) {
        {
            // quantity.toInt() throws on non-integer text, and Movement.read must accept the
            // entry's JSON. Either failure gives a null candidate and the date and quantity toast.
            val candidate = runCatching {
                val entry = Movement(
                    deskId(), variant.id, day.trim(), kind, quantity.toInt(),
                    deskNumber(price)!!.toPlainString(), note.trim()
                )
                Movement.read(entry.json())
                entry
            }.getOrNull()
            if (candidate == null) {
                deskToast(context, "Проверьте дату ГГГГ-ММ-ДД, целое количество 1–1000000 и цену")
            } else if (candidate.delta() < 0 && candidate.quantity > onHand) {
                deskToast(context, "Недостаточно остатка: " + onHand + " шт.")
            } else saveMovement(candidate)
            Unit
        }
    }
    DeskForm("Движение: " + variant.size + " / " + variant.color, dismiss, submit) {
        Text(variant.name + " · " + variant.sku + "\nВ наличии: " + onHand + " шт.")
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Picking a kind resets the price: sales and returns take the variant's sale price,
            // and incoming stock and write-offs take its cost. This replaces any price typed
            // before.
            listOf("Приход", "Продажа", "Возврат", "Списание").forEach { item ->
                FilterChip(
                    selected = kind == item,
                    onClick = {
                        kind = item
                        price = if (item in listOf("Продажа", "Возврат")) {
                            variant.price
                        } else variant.cost
                    },
                    label = { Text(item) }
                )
            }
        }
        DeskField("Дата ГГГГ-ММ-ДД", day, { day = it })
        DeskField("Количество, шт.", quantity, { quantity = it }, number = true)
        DeskField("Цена за единицу, ₽", price, { price = it }, number = true)
        DeskField("Примечание", note, { note = it }, lines = 2)
        DeskNotice("Возврат увеличивает остаток и уменьшает сумму продаж. " +
            "Для возврата укажите исходную цену продажи сами.")
    }
}
