package lantevik.single.radio.item;

/**
 * Posted sticky by PlayerService when playback starts; subscribers take it as "the radio is on".
 */
public class ItemRadio {
}
