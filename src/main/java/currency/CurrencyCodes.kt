package currency

import java.util.Currency

/**
 * The ISO 4217 codes, uppercase, as java.util.Currency knows them.
 */
object CurrencyCodes {
    val currencyCodes: Set<String> = Currency.getAvailableCurrencies().map { it.currencyCode }.toSet()
}
