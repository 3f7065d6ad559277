// Shared by the control pages. Each page holds one setting: a field with id "setting" and a button
// that calls send(key). What the speaker sends back arrives in myVueExposedMethod and is shown in
// the element with id "reply".

function send(key) {
    var value = document.getElementById("setting").value;
    Android.sendDataToBluetoothDevice(JSON.stringify([{"key": key, "value": value}]));
}

function myVueExposedMethod(data) {
    document.getElementById("reply").textContent =
        typeof data === "string" ? data : JSON.stringify(data);
}
