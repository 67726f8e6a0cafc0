function fill(section, rows) {
    var body = document.querySelector("#" + section + " tbody");
    rows.forEach(function (cells) {
        var tr = document.createElement("tr");
        cells.forEach(function (cell) {
            var td = document.createElement("td");
            td.textContent = cell;
            tr.appendChild(td);
        });
        body.appendChild(tr);
    });
}

function render(data) {
    var types = {};
    data.types.forEach(function (t) { types[t.id] = t.name; });
    document.getElementById("name").textContent = "Build report: " + data.name;
    fill("heap", data.heap.items.map(function (i) { return [i.name, i.size]; }).concat([["total", data.heap.total]]));
    fill("types", data.types.map(function (t) { return [t.id, t.name]; }));
    fill("methods", data.methods.map(function (m) { return [m.id, m.name, types[m.declaringClass], m.bytecodeSize]; }));
}
