package events;

/**
 * Handed to {@link share.ShareOptionsSheet.ShareOptionsListener#shareAsPdfA4} when the user picks
 * the A4 PDF share; it carries no data of its own.
 */
public class TransferEvent {
}
