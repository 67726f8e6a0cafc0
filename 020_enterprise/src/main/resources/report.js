function fillTable(section, rows) {
    var body = document.querySelector("#" + section + " tbody");
    rows.forEach(function (cells) {
        var tr = document.createElement("tr");
        cells.forEach(function (cell) {
            var td = document.createElement("td");
            td.textContent = cell === null ? "" : cell;
            tr.appendChild(td);
        });
        body.appendChild(tr);
    });
}

function loadReportData(data) {
    fillTable("methods", data.methods.map(function (m) { return [m.name, m.codeSize]; }));
    fillTable("sbom", data.sbom.map(function (c) { return [c.group, c.name, c.version]; }));
    if (data.callContexts) {
        fillTable("callContexts", [[data.callContexts.profiles, data.callContexts.entryPoints, data.callContexts.samples]]);
    }
}
