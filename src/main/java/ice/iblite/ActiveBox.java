package ice.iblite;

/**
 * A box with live content (images, applets, tables holding them). DocContainer starts them when
 * parsing is done, hides them on unload and interrupts them on Stop.
 */
interface ActiveBox {
    void activeShow();

    void activeHide();

    void activeInterrupt();
}
