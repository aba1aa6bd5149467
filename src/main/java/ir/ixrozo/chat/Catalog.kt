/*
 * Pairs the models and assistants that ChatApi.catalog parses from one response.
 */
package ir.ixrozo.chat

data class Catalog(val models: List<ChatModel>, val assistants: List<ChatAssistant>)
